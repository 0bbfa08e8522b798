/*
 * Stand-in for the game's native libraries (il2cpp, MufSDK, MufCustomerService, mgrp, multinetwork).
 * tools/native.sh builds this folder into one library and installs it under each of those names.
 * A value-returning native returns a plain value; a native that receives an event passes its
 * arguments on to the Unity stand-in's UnitySendMessage, so that what the game receives can be seen.
 */
#include "game.h"

#include <stdio.h>

void send_to_game(JNIEnv *env, const char *object, const char *method, const char *message) {
    jclass player = (*env)->FindClass(env, "com/unity3d/player/UnityPlayer");
    if (player == NULL) return;
    jmethodID send = (*env)->GetStaticMethodID(env, player, "UnitySendMessage",
                                               "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    if (send != NULL) {
        jstring o = (*env)->NewStringUTF(env, object);
        jstring m = (*env)->NewStringUTF(env, method);
        jstring t = (*env)->NewStringUTF(env, message ? message : "");
        (*env)->CallStaticVoidMethod(env, player, send, o, m, t);
        (*env)->DeleteLocalRef(env, o);
        (*env)->DeleteLocalRef(env, m);
        (*env)->DeleteLocalRef(env, t);
    }
    (*env)->DeleteLocalRef(env, player);
}

void send_strings(JNIEnv *env, const char *object, const char *method, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : "";
    char buf[8192];
    snprintf(buf, sizeof buf, b ? "%s|%s" : "%s", sa, sb);
    send_to_game(env, object, method, buf);
    if (a) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (b) (*env)->ReleaseStringUTFChars(env, b, sb);
}
