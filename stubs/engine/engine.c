/*
 * Stand-in for the game's native engine library (libmdj.so): one JNI function for every native
 * method that the Java layer declares (MainActivity, JNIUrlQueueManager, JNIVideoManager, JNIRegex,
 * JvGFbMgrFacade, GLView). Each logs its name and arguments through android.util.Log.i with tag
 * "engine", as "Name(arg1, arg2, ...)": ints %d, floats %.1f, booleans true/false, strings as
 * their text or null, byte[] as "[<length>] <text>" or null.
 * ValueLookup answers the parameter text it was given. The first NativeOnDrawFrame after each
 * NativeOnSurfaceCreated calls JNICommon.OnRenderingStarted(), as the real renderer reports its
 * first frame.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(cls, name) JNICALL Java_com_altevel_YOUDONTKNOWJACK_##cls##_##name
#define B(b) ((b) ? "true" : "false")

/* Set by NativeOnSurfaceCreated, cleared by the next NativeOnDrawFrame once it has reported. */
static volatile int firstFramePending = 0;

/* Formats the message (any length) and hands it to android.util.Log.i("engine", message).
   Returns false when that left a Java exception pending. */
static jboolean say(JNIEnv *env, const char *fmt, ...)
{
	va_list ap, ap2;
	va_start(ap, fmt);
	va_copy(ap2, ap);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	char *buf = malloc(len + 1);
	vsnprintf(buf, len + 1, fmt, ap2);
	va_end(ap2);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log != NULL)
	{
		jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
		jstring tag = (*env)->NewStringUTF(env, "engine");
		jstring msg = (*env)->NewStringUTF(env, buf);
		(*env)->CallStaticIntMethod(env, log, i, tag, msg);
		(*env)->DeleteLocalRef(env, msg);
		(*env)->DeleteLocalRef(env, tag);
		(*env)->DeleteLocalRef(env, log);
	}
	free(buf);
	return !(*env)->ExceptionCheck(env);
}

static const char *str(JNIEnv *env, jstring s)
{
	return s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void unstr(JNIEnv *env, jstring s, const char *c)
{
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

/* Logs "Name()" for the natives without arguments. */
#define NOARGS(cls, name, self) \
	JNIEXPORT void FN(cls, name)(JNIEnv *env, self obj) { say(env, #name "()"); }

/* Logs "Name(text)" for the natives with one String argument. */
#define ONESTR(cls, name) \
	JNIEXPORT void FN(cls, name)(JNIEnv *env, jclass cls_, jstring a) \
	{ const char *s = str(env, a); say(env, #name "(%s)", s); unstr(env, a, s); }

/* Logs "Name(true|false)" for the natives with one boolean argument. */
#define ONEBOOL(cls, name) \
	JNIEXPORT void FN(cls, name)(JNIEnv *env, jclass cls_, jboolean a) { say(env, #name "(%s)", B(a)); }

/* Logs "Name(text, text)" for the natives with two String arguments. */
#define TWOSTR(cls, name) \
	JNIEXPORT void FN(cls, name)(JNIEnv *env, jclass cls_, jstring a, jstring b) \
	{ \
		const char *s = str(env, a), *t = str(env, b); \
		say(env, #name "(%s, %s)", s, t); \
		unstr(env, a, s); unstr(env, b, t); \
	}

/* MainActivity */
NOARGS(MainActivity, NativeAppInit, jclass)
NOARGS(MainActivity, OnJackResumeUpdate, jclass)
NOARGS(MainActivity, OnLowMemoryNative, jclass)
NOARGS(MainActivity, NativeOnCreate, jobject)
NOARGS(MainActivity, NativeCacheObject, jobject)
NOARGS(MainActivity, NativeClearObject, jobject)
NOARGS(MainActivity, StopJackGame, jclass)
NOARGS(MainActivity, OnBackPress, jclass)
NOARGS(MainActivity, NativeOnPause, jclass)
NOARGS(MainActivity, NativeOnResume, jclass)
TWOSTR(MainActivity, OnPurchaseSuccessful)
TWOSTR(MainActivity, OnRestorePurchase)
ONESTR(MainActivity, OnInterstitialAdDisappeared)
ONESTR(MainActivity, OnInterstitialGaveReward)
ONESTR(MainActivity, OnHandleOpenUrl)
ONESTR(MainActivity, NativeOnOpenFile)
ONEBOOL(MainActivity, OnRestorePurchaseComplete)
ONEBOOL(MainActivity, SetFocus)
ONEBOOL(MainActivity, SetPause)

JNIEXPORT void FN(MainActivity, OnPurchaseFail)(JNIEnv *env, jclass cls, jstring sItemsId, jboolean bMessageBox)
{
	const char *s = str(env, sItemsId);
	say(env, "OnPurchaseFail(%s, %s)", s, B(bMessageBox));
	unstr(env, sItemsId, s);
}

JNIEXPORT void FN(MainActivity, OnKiipContentCallback)(JNIEnv *env, jobject obj, jstring moment, jint quantity, jstring message, jstring access_token)
{
	const char *m = str(env, moment), *msg = str(env, message), *t = str(env, access_token);
	say(env, "OnKiipContentCallback(%s, %d, %s, %s)", m, quantity, msg, t);
	unstr(env, moment, m);
	unstr(env, message, msg);
	unstr(env, access_token, t);
}

JNIEXPORT void FN(MainActivity, OnQueryItems)(JNIEnv *env, jobject obj, jstring result)
{
	const char *s = str(env, result);
	say(env, "OnQueryItems(%s)", s);
	unstr(env, result, s);
}

JNIEXPORT void FN(MainActivity, NativeOnKey)(JNIEnv *env, jclass cls, jboolean pressed, jint keyCode)
{
	say(env, "NativeOnKey(%s, %d)", B(pressed), keyCode);
}

JNIEXPORT void FN(MainActivity, NativeOnChar)(JNIEnv *env, jclass cls, jint iChar)
{
	say(env, "NativeOnChar(%d)", iChar);
}

JNIEXPORT void FN(MainActivity, NativeOnOrientation)(JNIEnv *env, jclass cls, jint a, jboolean landscape)
{
	say(env, "NativeOnOrientation(%d, %s)", a, B(landscape));
}

JNIEXPORT void FN(MainActivity, StartGameCallback)(JNIEnv *env, jclass cls, jstring accessToken, jstring fbid, jstring jvid,
		jstring assetUrl, jstring serviceUrl, jstring udid, jstring emailSignupUrl, jstring gameUrl, jstring clientVersion,
		jstring tokenOverrideSet)
{
	jstring a[10] = { accessToken, fbid, jvid, assetUrl, serviceUrl, udid, emailSignupUrl, gameUrl, clientVersion, tokenOverrideSet };
	const char *s[10];
	for (int i = 0; i < 10; i++)
		s[i] = str(env, a[i]);
	say(env, "StartGameCallback(%s, %s, %s, %s, %s, %s, %s, %s, %s, %s)", s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9]);
	for (int i = 0; i < 10; i++)
		unstr(env, a[i], s[i]);
}

JNIEXPORT void FN(MainActivity, NativeOnTouch)(JNIEnv *env, jclass cls, jint idx, jint action, jfloat x, jfloat y)
{
	say(env, "NativeOnTouch(%d, %d, %.1f, %.1f)", idx, action, x, y);
}

JNIEXPORT void FN(MainActivity, NativeOnTouchMouse)(JNIEnv *env, jclass cls, jint action, jfloat x, jfloat y)
{
	say(env, "NativeOnTouchMouse(%d, %.1f, %.1f)", action, x, y);
}

JNIEXPORT void FN(MainActivity, NativeOnGesture)(JNIEnv *env, jclass cls, jint action, jint gest, jfloat x, jfloat y, jfloat dx, jfloat dy, jfloat s)
{
	say(env, "NativeOnGesture(%d, %d, %.1f, %.1f, %.1f, %.1f, %.1f)", action, gest, x, y, dx, dy, s);
}

JNIEXPORT void FN(MainActivity, SetGameLayout)(JNIEnv *env, jclass cls, jstring sScreenLayout, jint w, jint h, jint left, jint top,
		jint right, jint bottom, jfloat scale)
{
	const char *s = str(env, sScreenLayout);
	say(env, "SetGameLayout(%s, %d, %d, %d, %d, %d, %d, %.1f)", s, w, h, left, top, right, bottom, scale);
	unstr(env, sScreenLayout, s);
}

/* JNIUrlQueueManager */
JNIEXPORT void FN(JNIUrlQueueManager, UrlQueueCallback)(JNIEnv *env, jclass cls, jint name, jint resultcode, jint length, jbyteArray result)
{
	if (result == NULL)
	{
		say(env, "UrlQueueCallback(%d, %d, %d, null)", name, resultcode, length);
		return;
	}
	jsize n = (*env)->GetArrayLength(env, result);
	jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);
	say(env, "UrlQueueCallback(%d, %d, %d, [%d] %.*s)", name, resultcode, length, (int)n, (int)n, (const char *)bytes);
	(*env)->ReleaseByteArrayElements(env, result, bytes, JNI_ABORT);
}

ONEBOOL(JNIUrlQueueManager, NetworkConnectionChanged)

/* JNIVideoManager */
JNIEXPORT void FN(JNIVideoManager, VideoCallback)(JNIEnv *env, jclass cls, jint nameId, jint resultcode, jint iData)
{
	say(env, "VideoCallback(%d, %d, %d)", nameId, resultcode, iData);
}

/* JNIRegex: answers the parameter text it was given. */
JNIEXPORT jstring FN(JNIRegex, ValueLookup)(JNIEnv *env, jobject obj, jint iValueId, jstring sParamsString)
{
	const char *s = str(env, sParamsString);
	jboolean ok = say(env, "ValueLookup(%d, %s)", iValueId, s);
	jstring answer = ok && sParamsString != NULL ? (*env)->NewStringUTF(env, s) : NULL;
	unstr(env, sParamsString, s);
	return answer;
}

/* JvGFbMgrFacade */
ONESTR(JvGFbMgrFacade, onComplete)
NOARGS(JvGFbMgrFacade, onDialogFail, jclass)

/* GLView: the renderer's three callbacks. */
JNIEXPORT void FN(GLView, NativeOnSurfaceCreated)(JNIEnv *env, jclass cls)
{
	say(env, "NativeOnSurfaceCreated()");
	firstFramePending = 1;
}

JNIEXPORT void FN(GLView, NativeOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	say(env, "NativeOnSurfaceChanged(%d, %d)", width, height);
}

JNIEXPORT void FN(GLView, NativeOnDrawFrame)(JNIEnv *env, jclass cls)
{
	if (say(env, "NativeOnDrawFrame()") && firstFramePending)
	{
		firstFramePending = 0;
		jclass common = (*env)->FindClass(env, "com/altevel/YOUDONTKNOWJACK/JNICommon");
		if (common != NULL)
		{
			jmethodID started = (*env)->GetStaticMethodID(env, common, "OnRenderingStarted", "()V");
			(*env)->CallStaticVoidMethod(env, common, started);
			(*env)->DeleteLocalRef(env, common);
		}
	}
}
