/*
 * Stand-in for the game's native billing receiver: InAppPurchaseManager.nativeInAppPurchaseEvent
 * passes each billing event on to the game's object "NativeIAB" as "type|subtype|message".
 */
#include "game.h"

#include <stdio.h>

JNIEXPORT void JNICALL Java_com_weltara_iab_InAppPurchaseManager_nativeInAppPurchaseEvent(
        JNIEnv *env, jclass cls, jint type, jint subType, jstring message) {
    char prefix[32];
    snprintf(prefix, sizeof prefix, "%d|%d", (int) type, (int) subType);
    jstring p = (*env)->NewStringUTF(env, prefix);
    send_strings(env, "NativeIAB", "nativeInAppPurchaseEvent", p, message);
    (*env)->DeleteLocalRef(env, p);
}
