/*
 * Shared by the JNI shims in this folder (stand-ins, see each .c file): call() hands one native,
 * with its arguments, to the static int method of the same name and signature on STUB_CLASS, the
 * Java stand-in that the including file names. The class is looked up on each call through the
 * calling class's loader, so nothing is cached across class loaders.
 */
#include <jni.h>
#include <stdarg.h>

static jint call(JNIEnv *env, const char *name, const char *sig, ...) {
    jint r = -1;
    jclass c = (*env)->FindClass(env, STUB_CLASS);
    if (c == NULL) {
        return r;
    }
    jmethodID m = (*env)->GetStaticMethodID(env, c, name, sig);
    if (m != NULL) {
        va_list ap;
        va_start(ap, sig);
        r = (*env)->CallStaticIntMethodV(env, c, m, ap);
        va_end(ap);
    }
    (*env)->DeleteLocalRef(env, c);
    return r;
}
