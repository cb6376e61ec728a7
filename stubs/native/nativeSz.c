/*
 * Stand-in for the maker's native library nativeSz (not to be had): the field accessors that
 * com.elratia.common.core.util.NativeSz declares. Each reads or writes one field of an object
 * through the field's reflected form (JNI FromReflectedField), whatever its access modifier.
 * Built by the pom (antrun, gcc) into target/native/libnativeSz.so.
 */
#include <jni.h>

#define FID (*env)->FromReflectedField(env, field)

#define ACCESSORS(Name, jtype) \
	JNIEXPORT jtype JNICALL Java_com_elratia_common_core_util_NativeSz_get##Name##Field( \
			JNIEnv *env, jclass cls, jobject field, jobject obj) \
	{ \
		return (*env)->Get##Name##Field(env, obj, FID); \
	} \
	JNIEXPORT void JNICALL Java_com_elratia_common_core_util_NativeSz_set##Name##Field( \
			JNIEnv *env, jclass cls, jobject field, jobject obj, jtype value) \
	{ \
		(*env)->Set##Name##Field(env, obj, FID, value); \
	}

ACCESSORS(Boolean, jboolean)
ACCESSORS(Byte, jbyte)
ACCESSORS(Short, jshort)
ACCESSORS(Char, jchar)
ACCESSORS(Int, jint)
ACCESSORS(Long, jlong)
ACCESSORS(Float, jfloat)
ACCESSORS(Double, jdouble)
ACCESSORS(Object, jobject)

/* The version of this library and of the stream format that NativeSz writes. */
JNIEXPORT jint JNICALL Java_com_elratia_common_core_util_NativeSz_getNativeVersion(JNIEnv *env, jclass cls)
{
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_elratia_common_core_util_NativeSz_getStreamVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "1");
}
