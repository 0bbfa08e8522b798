/*
 * Names each customer service SDK by a package segment and a class name.
 */
package com.weltara.sdk.customerservice;

/**
 * The customer service SDKs by type name. CustomerServiceManager loads each one as
 * com.weltara.sdk.customerservice.<name>.<clazzName>.
 */
public enum CustomerServiceType {
    /**
     * The pair gives com.weltara.sdk.customerservice.elva.Elva as the class path.
     */
    elva("elva", "Elva");

    private final String mName;
    private final String mClazzName;

    CustomerServiceType(String name, String clazzName) {
        mName = name;
        mClazzName = clazzName;
    }

    public String getName() {
        return mName;
    }

    public String getClazzName() {
        return mClazzName;
    }
}
