/*
 * Stand-in for the engine's hot-patch bootstrap library libbootstrap.so (host). It carries the
 * natives of com.lanlalix.lib.LanlalixLib: TestAdd adds, LoadDll takes the patched assembly's bytes
 * and answers how many it took (the engine would load them in place of the shipped assembly).
 */
#include <jni.h>

static jsize loaded_bytes = 0;

JNIEXPORT jint JNICALL Java_com_lanlalix_lib_LanlalixLib_TestAdd(JNIEnv *env, jclass cls, jint a, jint b) {
    return a + b;
}

JNIEXPORT jint JNICALL Java_com_lanlalix_lib_LanlalixLib_LoadDll(JNIEnv *env, jclass cls, jbyteArray data) {
    loaded_bytes = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    return loaded_bytes;
}
