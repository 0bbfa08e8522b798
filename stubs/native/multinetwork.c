/* Stand-in for the game's multinetwork library: the function pointer it would call lives in the
 * game, so the call and its two network handles are passed on to the game as "pointer|wifi|cellular". */
#include "game.h"

#include <stdio.h>

JNIEXPORT void JNICALL Java_com_privotix_unityplugin_NativeUtility_invokeFunctionPointerLongLong(
        JNIEnv *env, jclass cls, jlong pointer, jlong wifi, jlong cellular) {
    char buf[96];
    snprintf(buf, sizeof buf, "%lld|%lld|%lld", (long long) pointer, (long long) wifi, (long long) cellular);
    send_to_game(env, "NativeMultiNetwork", "invokeFunctionPointerLongLong", buf);
}
