/*
 * Stand-in for the device's secure storage library (libterrier.so): the JNI functions of
 * com.sec.pcw.device.util.SecurePreferencesJNI, keeping one string in this process's memory.
 * Both flags are on, as on a device where the secure storage service is enabled.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *stored;

JNIEXPORT jint JNICALL Java_com_sec_pcw_device_util_SecurePreferencesJNI_getServiceFlag(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_sec_pcw_device_util_SecurePreferencesJNI_getRequiredAuthFlag(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_sec_pcw_device_util_SecurePreferencesJNI_setString(JNIEnv *env, jobject self, jstring value)
{
    const char *chars;

    if (value == NULL)
        return -1;
    chars = (*env)->GetStringUTFChars(env, value, NULL);
    free(stored);
    stored = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_sec_pcw_device_util_SecurePreferencesJNI_getString(JNIEnv *env, jobject self)
{
    return stored == NULL ? NULL : (*env)->NewStringUTF(env, stored);
}

JNIEXPORT void JNICALL Java_com_sec_pcw_device_util_SecurePreferencesJNI_removeString(JNIEnv *env, jobject self)
{
    free(stored);
    stored = NULL;
}
