/*
 * Stand-in for the game engine (the native library Global.app_name), which is not rebuilt here.
 * It implements the natives that DEAndroidFrameworkActivity calls and logs each call with its
 * arguments through android.util.Log, tag "DEEngine", one line a call, name first, so runs and
 * tests read what the engine received. Strings are quoted, lists show their items, byte arrays
 * their length and, for a JPEG, width x height.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_vellaro_androidframework_DEAndroidFrameworkActivity_##name
#define B(v) ((v) ? "true" : "false")
#define KEYCODE_BACK 4

/* Set by Back, so that the game quits at the next frame. */
static int quitting = 0;

static void logf_(JNIEnv *env, const char *fmt, ...) {
	char line[4096];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "DEEngine"), (*env)->NewStringUTF(env, line));
}

/* Width and height from a JPEG's start-of-frame segment; 0 when data is no JPEG. */
static void jpegSize(const unsigned char *d, jsize n, int *w, int *h) {
	*w = *h = 0;
	if (n < 4 || d[0] != 0xFF || d[1] != 0xD8)
		return;
	for (jsize i = 2; i + 8 < n && d[i] == 0xFF; i += 2 + (d[i + 2] << 8 | d[i + 3])) {
		unsigned char m = d[i + 1];
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
			*h = d[i + 5] << 8 | d[i + 6];
			*w = d[i + 7] << 8 | d[i + 8];
			return;
		}
	}
}

JNIEXPORT jint JNICALL FN(deGetGlobalFlags)(JNIEnv *env, jclass c, jobject activity, jobject assets) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, "de.globalFlags"));
	int flags = 0;
	if (value) {
		const char *s = (*env)->GetStringUTFChars(env, value, NULL);
		flags = (int) strtol(s, NULL, 0);
		(*env)->ReleaseStringUTFChars(env, value, s);
	}
	quitting = 0; /* a launch starts a fresh game */
	logf_(env, "deGetGlobalFlags %d", flags);
	return flags;
}

JNIEXPORT void JNICALL FN(saHasOnScreenMenuBar)(JNIEnv *env, jclass c, jobject config, jfloat dpi) {
	jmethodID has = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, config), "hasPermanentMenuKey", "()Z");
	logf_(env, "saHasOnScreenMenuBar %s %g", B((*env)->CallBooleanMethod(env, config, has)), dpi);
}

JNIEXPORT void JNICALL FN(deAndroidStartApp)(JNIEnv *env, jclass c) {
	logf_(env, "deAndroidStartApp");
}

JNIEXPORT void JNICALL FN(deConfigurationChanged)(JNIEnv *env, jclass c, jint w, jint h) {
	logf_(env, "deConfigurationChanged %d %d", w, h);
}

JNIEXPORT jboolean JNICALL FN(deFlip)(JNIEnv *env, jclass c, jobject bitmap) {
	logf_(env, "deFlip %s", B(!quitting));
	return !quitting;
}

JNIEXPORT void JNICALL FN(deFocusChanged)(JNIEnv *env, jclass c, jint focus) {
	logf_(env, "deFocusChanged %d", focus);
}

JNIEXPORT void JNICALL FN(deShutdown)(JNIEnv *env, jclass c) {
	logf_(env, "deShutdown");
}

JNIEXPORT jboolean JNICALL FN(deTouchDown)(JNIEnv *env, jclass c, jint id, jint x, jint y) {
	logf_(env, "deTouchDown %d %d %d", id, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(deTouchDrag)(JNIEnv *env, jclass c, jint id, jint x, jint y) {
	logf_(env, "deTouchDrag %d %d %d", id, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(deTouchUp)(JNIEnv *env, jclass c, jint id, jint x, jint y) {
	logf_(env, "deTouchUp %d %d %d", id, x, y);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(deKeyDown)(JNIEnv *env, jclass c, jint keycode, jint unicode) {
	if (keycode == KEYCODE_BACK)
		quitting = 1;
	logf_(env, "deKeyDown %d %d", keycode, unicode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(deKeyUp)(JNIEnv *env, jclass c, jint keycode, jint unicode) {
	logf_(env, "deKeyUp %d %d", keycode, unicode);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(deChar)(JNIEnv *env, jclass c, jint unicode) {
	logf_(env, "deChar %d", unicode);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(saAvatarImageChosen)(JNIEnv *env, jclass c, jbyteArray data, jlong pointer) {
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int w, h;
	jpegSize((const unsigned char *) bytes, n, &w, &h);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	logf_(env, "saAvatarImageChosen %d %dx%d %lld", n, w, h, (long long) pointer);
}

JNIEXPORT void JNICALL FN(saFacebookCredentials)(JNIEnv *env, jclass c, jboolean success, jboolean bind,
		jstring user, jstring token, jlong pointer) {
	const char *u = (*env)->GetStringUTFChars(env, user, NULL);
	const char *t = (*env)->GetStringUTFChars(env, token, NULL);
	logf_(env, "saFacebookCredentials %s %s \"%s\" \"%s\" %lld", B(success), B(bind), u, t, (long long) pointer);
	(*env)->ReleaseStringUTFChars(env, user, u);
	(*env)->ReleaseStringUTFChars(env, token, t);
}

JNIEXPORT void JNICALL FN(saFacebookFriendRequestComplete)(JNIEnv *env, jclass c, jlong pointer) {
	logf_(env, "saFacebookFriendRequestComplete %lld", (long long) pointer);
}

JNIEXPORT void JNICALL FN(saOnItemDetails)(JNIEnv *env, jclass c, jint shopType, jobject list, jint count, jlong pointer) {
	jmethodID toString = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
	jstring items = (*env)->CallObjectMethod(env, list, toString);
	const char *s = (*env)->GetStringUTFChars(env, items, NULL);
	logf_(env, "saOnItemDetails %d %s %d %lld", shopType, s, count, (long long) pointer);
	(*env)->ReleaseStringUTFChars(env, items, s);
}

JNIEXPORT void JNICALL FN(saPurchaseComplete)(JNIEnv *env, jclass c, jboolean success, jlong pointer) {
	logf_(env, "saPurchaseComplete %s %lld", B(success), (long long) pointer);
}

JNIEXPORT void JNICALL FN(saOperaFullscreenAdDone)(JNIEnv *env, jclass c, jint type, jboolean success, jlong pointer) {
	logf_(env, "saOperaFullscreenAdDone %d %s %lld", type, B(success), (long long) pointer);
}
