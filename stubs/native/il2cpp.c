/*
 * Stand-in for the game's il2cpp library (see game.c): the IL2CPP set-up the Unity activity asks
 * for, the IL2CPP version, and the CPU architecture of this machine in the launcher's codes
 * (1 x86, 2 armeabi-v7a, 3 arm64-v8a).
 */
#include "game.h"

JNIEXPORT jint JNICALL Java_com_privotix_unityplugin_MobaGameUnityActivity_NativeSetupIL2CPP(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetIL2CPPVersion(JNIEnv *env, jclass cls) {
    return 29;
}

JNIEXPORT jint JNICALL Java_com_privotix_unityplugin_DeviceEnvironment_NativeGetCPUArchitecture(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return 3;
#elif defined(__arm__)
    return 2;
#elif defined(__i386__) || defined(__x86_64__)
    return 1;
#else
    return 0;
#endif
}
