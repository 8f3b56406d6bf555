/*
 * Stand-in for the native payment library bmobwpay (a billing service, not part of this
 * project). When BP loads it, it hands BP the dispatch method of the Java backend
 * c.b.PayBackend as Met and marks the load finished (CurrentStep = 100).
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass bp = (*env)->FindClass(env, "c/b/BP");
    jclass backend = (*env)->FindClass(env, "c/b/PayBackend");
    if (bp == NULL || backend == NULL) {
        return JNI_ERR;
    }
    jmethodID dispatch = (*env)->GetStaticMethodID(env, backend, "dispatch",
            "(I[Ljava/lang/Object;)Ljava/lang/Object;");
    jobject met = (*env)->ToReflectedMethod(env, backend, dispatch, JNI_TRUE);
    (*env)->SetStaticObjectField(env, bp,
            (*env)->GetStaticFieldID(env, bp, "Met", "Ljava/lang/Object;"), met);
    (*env)->SetStaticIntField(env, bp,
            (*env)->GetStaticFieldID(env, bp, "CurrentStep", "I"), 100);
    return JNI_VERSION_1_6;
}
