/*
 * Stand-in for the USB dongle's native library (libusbbase), the plug-in's licence check.
 * No dongle answers here: the reset fails and no command gets a reply, so the check always refuses.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_android_usbkey_NativeUsbBase_sendapdu_1rst(JNIEnv *env, jobject self)
{
	return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_android_usbkey_NativeUsbBase_sendapdu(JNIEnv *env, jobject self, jstring cmd)
{
	return NULL;
}
