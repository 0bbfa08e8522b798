/*
 * Stand-in for the game's native download engine (libmgrp), the native side of
 * com.norvaren.downloader. It starts no transfer and keeps no saved sessions: it follows the
 * transfers that OkHttpNetworkClient reports (by their native handle) to answer the background
 * queries, and passes each event it receives on to the game as
 * UnitySendMessage("NativeMgrp", <native method>, <arguments joined by '|'>).
 * The engine's notification settings are not modelled: it always asks for a notification and
 * names none, so the app's label is the title.
 */
#include "game.h"

#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

#define OBJ "NativeMgrp"
#define MAX_TRANSFERS 64

/* Transfers that have started (headers or data seen) and not yet completed or failed. */
static struct { jlong ptr, received, promised; } active[MAX_TRANSFERS];
static int active_count;
/* Transfers of the current background episode that ended, and whether one of them failed. */
static int ended_count, ended_failed;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int find(jlong ptr, int create) {
    for (int i = 0; i < active_count; i++) if (active[i].ptr == ptr) return i;
    if (!create || active_count == MAX_TRANSFERS) return -1;
    active[active_count].ptr = ptr;
    active[active_count].received = 0;
    active[active_count].promised = -1;
    return active_count++;
}

static void end_transfer(jlong ptr, int failed) {
    pthread_mutex_lock(&lock);
    int i = find(ptr, 0);
    if (i >= 0) active[i] = active[--active_count];
    ended_count++;
    ended_failed |= failed;
    pthread_mutex_unlock(&lock);
}

static void send_int(JNIEnv *env, const char *method, long long value) {
    char buf[32];
    snprintf(buf, sizeof buf, "%lld", value);
    send_to_game(env, OBJ, method, buf);
}

/* ---- MGRPServiceImpl, NetworkUtils ---- */

JNIEXPORT void JNICALL Java_com_norvaren_downloader_MGRPServiceImpl_nativeInitService(
        JNIEnv *env, jclass cls, jstring json) {
    send_strings(env, OBJ, "nativeInitService", json, NULL);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_NetworkUtils_nativeOnNetworkTypeChanged(
        JNIEnv *env, jclass cls, jint type) {
    send_int(env, "nativeOnNetworkTypeChanged", type);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_NetworkUtils_nativeOnTotalRxBytesUpdate(
        JNIEnv *env, jclass cls, jlong total) {
    /* Reported once a second: only a changed total is passed on. */
    static jlong last = -1;
    if (total != last) send_int(env, "nativeOnTotalRxBytesUpdate", last = total);
}

/* ---- MgrpNative ---- */

JNIEXPORT jint JNICALL Java_com_norvaren_downloader_MgrpNative_nativeHasActiveDownloads(
        JNIEnv *env, jclass cls) {
    return active_count;
}

JNIEXPORT jint JNICALL Java_com_norvaren_downloader_MgrpNative_nativePauseAll(JNIEnv *env, jclass cls) {
    send_int(env, "nativePauseAll", active_count);
    return active_count;
}

JNIEXPORT jint JNICALL Java_com_norvaren_downloader_MgrpNative_nativeResumeAll(JNIEnv *env, jclass cls) {
    send_int(env, "nativeResumeAll", active_count);
    return active_count;
}

/* No sessions are saved, so only transfers already running count as resumed. */
JNIEXPORT jint JNICALL Java_com_norvaren_downloader_MgrpNative_nativeResumeUnfinishedDownloads(
        JNIEnv *env, jclass cls, jstring savePath) {
    send_strings(env, OBJ, "nativeResumeUnfinishedDownloads", savePath, NULL);
    return active_count;
}

/* 1 while a transfer runs; once all ended, 2 (all succeeded) or 3, taken once; else 0 (idle). */
JNIEXPORT jint JNICALL Java_com_norvaren_downloader_MgrpNative_nativeTakeBackgroundDownloadState(
        JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    int state = active_count > 0 ? 1 : ended_count == 0 ? 0 : ended_failed ? 3 : 2;
    if (state > 1) ended_count = ended_failed = 0;
    pthread_mutex_unlock(&lock);
    return state;
}

JNIEXPORT jstring JNICALL Java_com_norvaren_downloader_MgrpNative_nativeGetNotificationName(
        JNIEnv *env, jclass cls) {
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_norvaren_downloader_MgrpNative_nativeGetShowNotification(
        JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

/* {bytes received, bytes promised} over the running transfers; the total is 0 when one is unknown. */
JNIEXPORT jlongArray JNICALL Java_com_norvaren_downloader_MgrpNative_nativeGetActiveProgress(
        JNIEnv *env, jclass cls) {
    jlong p[2] = {0, 0};
    int unknown = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < active_count; i++) {
        p[0] += active[i].received;
        p[1] += active[i].promised;
        unknown |= active[i].promised < 0;
    }
    int count = active_count;
    pthread_mutex_unlock(&lock);
    if (count == 0) return NULL;
    if (unknown) p[1] = 0;
    jlongArray out = (*env)->NewLongArray(env, 2);
    if (out != NULL) (*env)->SetLongArrayRegion(env, out, 0, 2, p);
    return out;
}

/* ---- OkHttpNetworkClient callbacks ---- */

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnHeaders(
        JNIEnv *env, jclass cls, jlong ptr, jint status, jobjectArray keys, jobjectArray values,
        jstring finalUrl) {
    char buf[4096];
    const char *url = finalUrl ? (*env)->GetStringUTFChars(env, finalUrl, NULL) : "";
    int n = snprintf(buf, sizeof buf, "%lld|%d|%s", (long long) ptr, status, url);
    if (finalUrl) (*env)->ReleaseStringUTFChars(env, finalUrl, url);
    jlong promised = -1;
    jsize count = keys ? (*env)->GetArrayLength(env, keys) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring k = (*env)->GetObjectArrayElement(env, keys, i);
        jstring v = (*env)->GetObjectArrayElement(env, values, i);
        const char *ks = (*env)->GetStringUTFChars(env, k, NULL);
        const char *vs = (*env)->GetStringUTFChars(env, v, NULL);
        if (strcasecmp(ks, "Content-Length") == 0) sscanf(vs, "%lld", (long long *) &promised);
        if (n < (int) sizeof buf) n += snprintf(buf + n, sizeof buf - n, "|%s: %s", ks, vs);
        (*env)->ReleaseStringUTFChars(env, k, ks);
        (*env)->ReleaseStringUTFChars(env, v, vs);
        (*env)->DeleteLocalRef(env, k);
        (*env)->DeleteLocalRef(env, v);
    }
    pthread_mutex_lock(&lock);
    int i = find(ptr, 1);
    if (i >= 0) active[i].promised = promised;
    pthread_mutex_unlock(&lock);
    send_to_game(env, OBJ, "nativeOnHeaders", buf);
}

static void on_data(JNIEnv *env, const char *method, jlong ptr, const char *data, jint length) {
    pthread_mutex_lock(&lock);
    int i = find(ptr, 1);
    if (i >= 0) active[i].received += length;
    pthread_mutex_unlock(&lock);
    char buf[1100];
    snprintf(buf, sizeof buf, "%lld|%d|%.*s", (long long) ptr, length, length < 1024 ? length : 1024,
             data ? data : "");
    send_to_game(env, OBJ, method, buf);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnData(
        JNIEnv *env, jclass cls, jlong ptr, jbyteArray data, jint length) {
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    on_data(env, "nativeOnData", ptr, (const char *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnDataDirect(
        JNIEnv *env, jclass cls, jlong ptr, jobject buffer, jint length) {
    on_data(env, "nativeOnDataDirect", ptr, (*env)->GetDirectBufferAddress(env, buffer), length);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnComplete(
        JNIEnv *env, jclass cls, jlong ptr) {
    end_transfer(ptr, 0);
    send_int(env, "nativeOnComplete", ptr);
}

/* Sends "<head>|<a>", with "|<b>" added when b is given. */
static void send_head(JNIEnv *env, const char *method, const char *head, jstring a, jstring b) {
    const char *sa = a ? (*env)->GetStringUTFChars(env, a, NULL) : "";
    const char *sb = b ? (*env)->GetStringUTFChars(env, b, NULL) : NULL;
    char buf[2048];
    snprintf(buf, sizeof buf, sb ? "%s|%s|%s" : "%s|%s", head, sa, sb);
    send_to_game(env, OBJ, method, buf);
    if (a) (*env)->ReleaseStringUTFChars(env, a, sa);
    if (b) (*env)->ReleaseStringUTFChars(env, b, sb);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnError(
        JNIEnv *env, jclass cls, jlong ptr, jint code, jint status, jstring msg, jboolean proxy,
        jstring identity) {
    end_transfer(ptr, 1);
    char head[64];
    snprintf(head, sizeof head, "%lld|%d|%d|%d", (long long) ptr, code, status, proxy ? 1 : 0);
    send_head(env, "nativeOnError", head, msg, identity);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnTimingEvent(
        JNIEnv *env, jclass cls, jlong ptr, jint event, jlong durationNs) {
    char buf[64];
    snprintf(buf, sizeof buf, "%lld|%d|%lld", (long long) ptr, event, (long long) durationNs);
    send_to_game(env, OBJ, "nativeOnTimingEvent", buf);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnRemoteIp(
        JNIEnv *env, jclass cls, jlong ptr, jstring ip) {
    char head[32];
    snprintf(head, sizeof head, "%lld", (long long) ptr);
    send_head(env, "nativeOnRemoteIp", head, ip, NULL);
}

JNIEXPORT void JNICALL Java_com_norvaren_downloader_OkHttpNetworkClient_nativeOnConnInfo(
        JNIEnv *env, jclass cls, jlong ptr, jint connId, jboolean reused, jint proto, jstring ip) {
    char head[96];
    snprintf(head, sizeof head, "%lld|%d|%d|%d", (long long) ptr, connId, reused ? 1 : 0, proto);
    send_head(env, "nativeOnConnInfo", head, ip, NULL);
}
