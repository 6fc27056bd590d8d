/*
 * Stand-in for libImmEmulatorJ.so, the haptic player emulator library that HapticLayer loads before
 * libhg_haptic.so. It has no natives of its own: loading it only has to succeed.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	(void) vm;
	(void) reserved;
	return JNI_VERSION_1_6;
}
