/* The library's and liblinphone's messages go to logging.Logger.write. */
#include "common.h"
#include <linphone/core.h>

JavaVM *jvm;
static jclass logger;
static jmethodID writer;
static int level = L_WARNING;

void nlog(int l, const char *fmt, ...)
{
    if (l < level) return;
    char m[2048];
    va_list a;
    va_start(a, fmt);
    vsnprintf(m, sizeof m, fmt, a);
    va_end(a);
    JNIEnv *e;
    int attached = (*jvm)->GetEnv(jvm, (void **)&e, JNI_VERSION_1_6) != JNI_OK;
    if (attached) (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL);
    jstring s = JN(NewStringUTF, m);
    JN(CallStaticVoidMethod, logger, writer, l, s);
    (*e)->ExceptionClear(e);
    JN(DeleteLocalRef, s);
    if (attached) (*jvm)->DetachCurrentThread(jvm);
}

static void linphone_log(LinphoneLoggingService *s, const char *domain, LinphoneLogLevel l, const char *m)
{
    nlog(l <= LinphoneLogLevelTrace ? L_DEBUG : l == LinphoneLogLevelMessage ? L_INFO : l == LinphoneLogLevelWarning ? L_WARNING : L_ERROR, "%s", m);
}

/* Sets the level of the library and of liblinphone. */
J(void, logging_Logger__1setLevel, jclass c, jint l)
{
    static const LinphoneLogLevel levels[] = { LinphoneLogLevelDebug, LinphoneLogLevelMessage, LinphoneLogLevelWarning, LinphoneLogLevelError };
    linphone_logging_service_set_log_level(linphone_logging_service_get(), levels[level = l]);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    jvm = vm;
    (*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6);
    logger = JN(NewGlobalRef, JN(FindClass, PKG "logging/Logger"));
    writer = JN(GetStaticMethodID, logger, "write", "(ILjava/lang/String;)V");
    LinphoneLoggingServiceCbs *cbs = linphone_factory_create_logging_service_cbs(linphone_factory_get());
    linphone_logging_service_cbs_set_log_message_written(cbs, linphone_log);
    linphone_logging_service_add_callbacks(linphone_logging_service_get(), cbs);
    Java_com_cylalio_communicator_logging_Logger__1setLevel(e, NULL, level);
    return JNI_VERSION_1_6;
}
