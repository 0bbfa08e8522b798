/*
 * Stand-in for VK ID (com.vk.id.VKID), VK's sign-in SDK, which can't be had here: the application
 * initialises it once through the Kotlin companion, as the real SDK is called from Java.
 */
package com.vk.id;

import android.content.Context;

public final class VKID {
    public static final Companion Companion = new Companion();

    private static VKID sInstance;

    private VKID() {
    }

    public static final class Companion {
        private Companion() {
        }

        public void init(Context context) {
            sInstance = new VKID();
            System.out.println("VKID initialized for " + context.getApplicationContext().getPackageName());
        }
    }
}
