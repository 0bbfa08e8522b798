/* Shared helpers of the native stand-in (see game.c). */
#ifndef GAME_STUB_H
#define GAME_STUB_H
#include <jni.h>

/* Calls com.unity3d.player.UnityPlayer.UnitySendMessage(object, method, message). */
void send_to_game(JNIEnv *env, const char *object, const char *method, const char *message);
/* Sends "a|b" (or "a" when b is NULL) to the game's object. */
void send_strings(JNIEnv *env, const char *object, const char *method, jstring a, jstring b);

#endif
