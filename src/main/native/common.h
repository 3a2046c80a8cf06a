/* JNI shapes shared by the native parts of the library. */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/cylalio/communicator/"
#define J(ret, name, ...) JNIEXPORT ret JNICALL Java_com_cylalio_communicator_##name(JNIEnv *e, __VA_ARGS__)
#define JN(f, ...) (*e)->f(e, __VA_ARGS__)
#define FID(o, n, s) JN(GetFieldID, JN(GetObjectClass, o), n, s)
#define PTR(p) ((jlong)(intptr_t)(p))

enum { L_DEBUG, L_INFO, L_WARNING, L_ERROR };
extern JavaVM *jvm;
void nlog(int level, const char *fmt, ...);

static inline void throwf(JNIEnv *e, const char *cls, const char *fmt, ...)
{
    char m[512];
    va_list a;
    va_start(a, fmt);
    vsnprintf(m, sizeof m, fmt, a);
    va_end(a);
    if (!(*e)->ExceptionCheck(e)) JN(ThrowNew, JN(FindClass, cls), m);
}

static inline jstring js(JNIEnv *e, const void *s) { return s ? JN(NewStringUTF, s) : NULL; }

/* A copy of a Java string, or NULL; free it. */
static inline char *jdup(JNIEnv *e, jstring s)
{
    if (!s) return NULL;
    const char *c = JN(GetStringUTFChars, s, NULL);
    char *r = strdup(c);
    JN(ReleaseStringUTFChars, s, c);
    return r;
}

static inline char *getstr(JNIEnv *e, jobject o, const char *name) { return jdup(e, JN(GetObjectField, o, FID(o, name, "Ljava/lang/String;"))); }
static inline void *getref(JNIEnv *e, jobject o) { return (void *)(intptr_t)JN(GetLongField, o, FID(o, "nativeRef", "J")); }
static inline void setref(JNIEnv *e, jobject o, jlong v) { JN(SetLongField, o, FID(o, "nativeRef", "J"), v); }
static inline jint ordinal(JNIEnv *e, jobject o) { return JN(CallIntMethod, o, JN(GetMethodID, JN(GetObjectClass, o), "ordinal", "()I")); }

static inline jobject jnew(JNIEnv *e, jclass c, const char *sig, ...)
{
    va_list a;
    va_start(a, sig);
    jobject o = JN(NewObjectV, c, JN(GetMethodID, c, "<init>", sig), a);
    va_end(a);
    return o;
}
