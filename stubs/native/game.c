/*
 * Stand-in for the game's native library (libgame.so): no game, only the state that the Java
 * side hands over. It keeps the unlock (set by a purchase success, cleared by
 * ACTION_REVOKE_PURCHASE), the paused and purchase progress flags, the last purchase message, and
 * the folder for native crash dumps.
 */
#include <string.h>
#include "com_ralverex_bigfish_BigFishNativeBridge.h"
#include "com_ralverex_crashmanager_CrashManagerBase.h"

static jboolean purchased, paused, purchaseProgress;
static char lastNotification[256];
static char minidumpPath[4096];

static void keep(JNIEnv *env, jstring text, char *buffer, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    strncpy(buffer, chars, size - 1);
    buffer[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT jboolean JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeIsPurchased(JNIEnv *env, jclass cls) {
    return purchased;
}

JNIEXPORT jboolean JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeIsPaused(JNIEnv *env, jclass cls) {
    return paused;
}

JNIEXPORT jstring JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_nativeLastNotification(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, lastNotification);
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_notifyPurchaseFailed(JNIEnv *env, jclass cls, jstring message) {
    keep(env, message, lastNotification, sizeof lastNotification);
    if (strcmp(lastNotification, "ACTION_REVOKE_PURCHASE") == 0)
        purchased = JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_notifyPurchaseSucceeded(JNIEnv *env, jclass cls, jstring message) {
    keep(env, message, lastNotification, sizeof lastNotification);
    purchased = JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_setPurchaseInProgress(JNIEnv *env, jclass cls, jboolean inProgress) {
    purchaseProgress = inProgress;
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_setPaused(JNIEnv *env, jclass cls, jboolean value) {
    paused = value;
}

JNIEXPORT void JNICALL Java_com_ralverex_bigfish_BigFishNativeBridge_showPurchaseProgress(JNIEnv *env, jclass cls, jboolean visible) {
    purchaseProgress = visible;
}

JNIEXPORT void JNICALL Java_com_ralverex_crashmanager_CrashManagerBase_setUpBreakpad(JNIEnv *env, jobject self, jstring path) {
    keep(env, path, minidumpPath, sizeof minidumpPath);
}
