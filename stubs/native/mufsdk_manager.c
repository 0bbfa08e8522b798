/*
 * Stand-in for the MufSDK natives of MufSDKManager: each call is passed on to the game's object
 * "NativeMufSDK" under the native method's name, with its argument as text.
 */
#include "game.h"

#include <stdio.h>

#define MUFSDK(name) Java_com_weltara_sdk_mufsdk_MufSDKManager_##name

static void send_value(JNIEnv *env, const char *method, const char *format, double value) {
    char text[64];
    snprintf(text, sizeof text, format, value);
    send_to_game(env, "NativeMufSDK", method, text);
}

JNIEXPORT void JNICALL MUFSDK(nativeSetLogLevel)(JNIEnv *env, jclass cls, jint level) {
    send_value(env, "nativeSetLogLevel", "%.0f", level);
}

JNIEXPORT void JNICALL MUFSDK(nativeSetReadWritePath)(JNIEnv *env, jclass cls, jstring path) {
    send_strings(env, "NativeMufSDK", "nativeSetReadWritePath", path, NULL);
}

JNIEXPORT void JNICALL MUFSDK(nativeInitApp)(JNIEnv *env, jclass cls, jstring json) {
    send_strings(env, "NativeMufSDK", "nativeInitApp", json, NULL);
}

JNIEXPORT void JNICALL MUFSDK(nativeSetUserInformation)(JNIEnv *env, jclass cls, jstring json) {
    send_strings(env, "NativeMufSDK", "nativeSetUserInformation", json, NULL);
}

JNIEXPORT void JNICALL MUFSDK(nativeOnApplicationPause)(JNIEnv *env, jclass cls, jboolean pause) {
    send_to_game(env, "NativeMufSDK", "nativeOnApplicationPause", pause ? "true" : "false");
}

JNIEXPORT void JNICALL MUFSDK(nativeUpdate)(JNIEnv *env, jclass cls, jfloat delta) {
    send_value(env, "nativeUpdate", "%g", delta);
}
