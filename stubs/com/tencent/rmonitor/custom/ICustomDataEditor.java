/* Stand-in for Tencent Bugly's com.tencent.rmonitor.custom.ICustomDataEditor: custom data attached to reports. */
package com.tencent.rmonitor.custom;

public interface ICustomDataEditor {
    boolean putStringParam(String key, String value);
}
