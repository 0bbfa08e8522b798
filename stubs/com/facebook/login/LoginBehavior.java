/* Stand-in for the Facebook login behaviour (com.facebook.login.LoginBehavior); the stand-in has one screen. */
package com.facebook.login;

public enum LoginBehavior {
    /**
     * The Facebook SDK also has NATIVE_ONLY, WEB_ONLY and other behaviours.
     */
    NATIVE_WITH_FALLBACK
}
