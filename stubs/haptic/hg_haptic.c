/*
 * Stand-in for libhg_haptic.so: the JNI natives of com.hg.dynamitefishing.hapticlayer.HapticLayer.
 * No actuator is driven; it keeps the bookkeeping the natives imply: an open device, effects that
 * get a new handle when played, play for PLAY_MS of android.os.SystemClock.uptimeMillis (called
 * through JNI, so it follows the looper's clock under Robolectric) unless stopped first, and can be
 * paused and resumed (a paused effect keeps the play time it has left).
 */
#include <jni.h>

#define MAX_EFFECTS 64
#define PLAY_MS 500

struct effect {
	int handle;      /* 0 = free slot */
	int playing;
	int paused;
	jlong ends;      /* uptime at which a running effect ends; while paused, the time it has left */
};

static int device_open;
static int next_handle = 1;
static struct effect effects[MAX_EFFECTS];

static jlong uptime(JNIEnv *env)
{
	jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
	return (*env)->CallStaticLongMethod(env, clock, (*env)->GetStaticMethodID(env, clock, "uptimeMillis", "()J"));
}

/* Whether the effect plays still; one whose time is up is stopped. */
static int playing(JNIEnv *env, struct effect *e)
{
	if (e->playing && !e->paused && uptime(env) >= e->ends) e->playing = 0;
	return e->playing;
}

static struct effect *find(int handle)
{
	int i;
	if (handle == 0) return 0;
	for (i = 0; i < MAX_EFFECTS; i++)
		if (effects[i].handle == handle) return &effects[i];
	return 0;
}

static void clear_all(void)
{
	int i;
	for (i = 0; i < MAX_EFFECTS; i++) {
		effects[i].handle = 0;
		effects[i].playing = 0;
		effects[i].paused = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniOpenDevice(JNIEnv *env, jobject self, jobject context)
{
	(void) env; (void) self; (void) context;
	device_open = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniCloseDevice(JNIEnv *env, jobject self)
{
	(void) env; (void) self;
	device_open = 0;
}

/* Plays effectType and returns a new handle (0 when the device is closed). It takes a free or
 * stopped slot; when all are playing, the slot of the given (previous) handle, else the first. */
JNIEXPORT jint JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniPlayEffect(JNIEnv *env, jobject self,
		jint effectHandle, jint priority, jint effectType)
{
	struct effect *e = 0;
	int i;
	(void) self; (void) priority; (void) effectType;
	if (!device_open) return 0;
	for (i = 0; i < MAX_EFFECTS && !e; i++)
		if (effects[i].handle == 0 || !playing(env, &effects[i])) e = &effects[i];
	if (!e) e = find(effectHandle);
	if (!e) e = &effects[0];
	e->handle = next_handle++;
	if (next_handle <= 0) next_handle = 1;
	e->playing = 1;
	e->paused = 0;
	e->ends = uptime(env) + PLAY_MS;
	return e->handle;
}

JNIEXPORT void JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniStop(JNIEnv *env, jobject self, jint effectHandle)
{
	struct effect *e = find(effectHandle);
	(void) env; (void) self;
	if (e) {
		e->playing = 0;
		e->paused = 0;
	}
}

JNIEXPORT jboolean JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniIsPlaying(JNIEnv *env, jobject self, jint effectHandle)
{
	struct effect *e = find(effectHandle);
	(void) self;
	return (e && playing(env, e)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniPause(JNIEnv *env, jobject self, jint effectHandle)
{
	struct effect *e = find(effectHandle);
	(void) self;
	if (e && !e->paused && playing(env, e)) {
		e->paused = 1;
		e->ends -= uptime(env);
	}
}

JNIEXPORT void JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniResume(JNIEnv *env, jobject self, jint effectHandle)
{
	struct effect *e = find(effectHandle);
	(void) self;
	if (e && e->playing && e->paused && device_open) {
		e->paused = 0;
		e->ends += uptime(env);
	}
}

JNIEXPORT jboolean JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniIsPaused(JNIEnv *env, jobject self, jint effectHandle)
{
	struct effect *e = find(effectHandle);
	(void) env; (void) self;
	return (e && e->paused) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_hg_dynamitefishing_hapticlayer_HapticLayer_jniTerminate(JNIEnv *env, jobject self)
{
	(void) env; (void) self;
	clear_all();
	device_open = 0;
}
