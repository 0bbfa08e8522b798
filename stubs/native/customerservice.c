/*
 * Stand-in for the game's MufCustomerService library: nativeInit accepts an app id and a channel
 * (0) and refuses an empty one (-1).
 */
#include "game.h"

JNIEXPORT jint JNICALL Java_com_weltara_sdk_customerservice_CustomerServiceManager_nativeInit(
        JNIEnv *env, jclass cls, jstring appId, jstring channelId) {
    (void) cls;
    if (appId == NULL || channelId == NULL
            || (*env)->GetStringUTFLength(env, appId) == 0 || (*env)->GetStringUTFLength(env, channelId) == 0) {
        return -1;
    }
    return 0;
}
