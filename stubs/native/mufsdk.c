/*
 * Stand-in for the game's MufSDK library: the analytics and data report natives. Each passes its
 * arguments on to the game as "NativeAnalytics" or "NativeDataReport" (see game.c).
 */
#include "game.h"

#include <stdio.h>

JNIEXPORT void JNICALL Java_com_weltara_sdk_analytics_AnalyticsManager_nativeTrackEvent(
        JNIEnv *env, jclass cls, jstring eventName, jstring parameters) {
    (void) cls;
    send_strings(env, "NativeAnalytics", "nativeTrackEvent", eventName, parameters);
}

JNIEXPORT void JNICALL Java_com_weltara_sdk_analytics_AnalyticsManager_nativeOnEventCallback(
        JNIEnv *env, jclass cls, jstring analyticsType, jstring callbackName, jstring parameters) {
    (void) cls;
    const char *type = (*env)->GetStringUTFChars(env, analyticsType, NULL);
    char object[256];
    snprintf(object, sizeof object, "NativeAnalytics.%s", type);
    (*env)->ReleaseStringUTFChars(env, analyticsType, type);
    send_strings(env, object, "nativeOnEventCallback", callbackName, parameters);
}

JNIEXPORT void JNICALL Java_com_weltara_sdk_datareport_DataReportManager_nativeSend(
        JNIEnv *env, jclass cls, jstring eventName, jstring jsonData) {
    (void) cls;
    send_strings(env, "NativeDataReport", "nativeSend", eventName, jsonData);
}

JNIEXPORT void JNICALL Java_com_weltara_sdk_datareport_DataReportManager_nativeSendSDK(
        JNIEnv *env, jclass cls, jstring eventName, jstring jsonData) {
    (void) cls;
    send_strings(env, "NativeDataReport", "nativeSendSDK", eventName, jsonData);
}
