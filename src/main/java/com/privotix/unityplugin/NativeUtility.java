package com.privotix.unityplugin;

/**
 * Calls into the game's native side (library "multinetwork", loaded by MultiNetworkUtility).
 */
public class NativeUtility {
    /** Calls the native function at functionPointer with the two handles. */
    public static native void invokeFunctionPointerLongLong(long functionPointer, long arg1, long arg2);
}
