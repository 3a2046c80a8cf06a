/* The SIP dialer on liblinphone: native side of com.cylalio.communicator.dialer. */
#include "common.h"
#include <arpa/inet.h>
#include <linphone/core.h>
#include <netdb.h>
#include <pthread.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

#define DP PKG "dialer/"
#define DE DP "DialerException"
#define D(ret, name, ...) J(ret, dialer_Dialer_##name, jclass cls, ##__VA_ARGS__)
#define C(ret, name, ...) J(ret, dialer_Call_##name, jobject o, ##__VA_ARGS__)
#define LOCKED(...) pthread_mutex_lock(&lock); __VA_ARGS__; pthread_mutex_unlock(&lock)
#define ST(state) LinphoneCallState##state
#define REG(state) (1 << LinphoneRegistration##state)
#define FIELD(name, type, sig) JN(Get##type##Field, config, FID(config, name, sig))

/* Status is the ordinal of Call.Status. */
enum { NONE, TRYING, RINGING, ANSWERED, TERMINATED, DECLINED };
typedef struct { LinphoneCall *call; jobject java; volatile int status; int id; jlong started, answered, ended; } Rec;
enum { HOST, USER, PASS, REALM, TURN, TURN_USER, TURN_PASS, TURN_REALM, STUN, RINGBACK, DEVICE, STRINGS };
static const char *names[] = { "sipServerHost", "sipUsername", "sipPassword", "sipRealm", "turnHost", "turnUsername",
    "turnPassword", "turnRealm", "stunHost", "ringbackAudioFile", "deviceId" };

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
static pthread_t thread;
static volatile int running;
static LinphoneCore *lc;
static LinphoneAccount *account;
static jobject config;
static jclass dialer, callclass;
static char *cf[STRINGS], identity[512];
static int port, transport, calls;

static jlong now(void)
{
    struct timeval t;
    return gettimeofday(&t, NULL), t.tv_sec * 1000LL + t.tv_usec / 1000;
}

static void *iterate(void *arg)
{
    JNIEnv *e;
    for ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&e, NULL); running; usleep(20000)) {
        LOCKED(linphone_core_iterate(lc));
    }
    return (*jvm)->DetachCurrentThread(jvm), NULL;
}

/* Calls a handler of Dialer; returns what onInboundCall returns. */
static int notify(JNIEnv *e, const char *handler, Rec *r)
{
    int inbound = handler[2] == 'I';
    jmethodID m = JN(GetStaticMethodID, dialer, handler, inbound ? "(L" DP "Call;)Z" : "(L" DP "Call;)V");
    int v = inbound ? JN(CallStaticBooleanMethod, dialer, m, r->java) : (JN(CallStaticVoidMethod, dialer, m, r->java), 0);
    (*e)->ExceptionClear(e);
    return v;
}

static int decline(LinphoneCall *call, int code)
{
    LinphoneErrorInfo *ei = linphone_factory_create_error_info(linphone_factory_get());
    linphone_error_info_set(ei, "SIP", linphone_error_code_to_reason(code), code, NULL, NULL);
    int r = linphone_call_decline_with_error_info(call, ei);
    linphone_error_info_unref(ei);
    return r;
}

static void on_state(LinphoneCore *core, LinphoneCall *call, LinphoneCallState state, const char *message)
{
    JNIEnv *e;
    (*jvm)->GetEnv(jvm, (void **)&e, JNI_VERSION_1_6);
    Rec *r = linphone_call_get_user_data(call);
    LinphoneReason why = linphone_call_get_reason(call);
    if (!r && (state == ST(OutgoingInit) || state == ST(IncomingReceived))) {
        r = calloc(1, sizeof *r);
        r->call = linphone_call_ref(call);
        r->id = ++calls;
        r->started = now();
        r->status = state == ST(OutgoingInit) ? TRYING : RINGING;
        r->java = JN(NewGlobalRef, jnew(e, callclass, "(J)V", PTR(r)));
        linphone_call_set_user_data(call, r);
        if (r->status == RINGING && !notify(e, "onInboundCall", r)) decline(call, 480);
    }
    else if (!r || r->status >= TERMINATED) return;
    else if (state == ST(OutgoingRinging) || state == ST(OutgoingEarlyMedia)) r->status = RINGING;
    else if (state == ST(Connected)) {
        r->answered = now();
        r->status = ANSWERED;
        notify(e, "onCallAnswered", r);
    }
    else if (state == ST(End) || state == ST(Error) || state == ST(Released)) {
        r->ended = now();
        r->status = !r->answered && (why == LinphoneReasonBusy || why == LinphoneReasonTemporarilyUnavailable || why == LinphoneReasonDeclined) ? DECLINED : TERMINATED;
        notify(e, r->status == DECLINED ? "onCallDeclined" : "onCallTerminated", r);
    }
}

/* The local IPv4 address that faces host, into ip. */
static void facing(const char *host, char *ip)
{
    struct hostent *h = host ? gethostbyname(host) : NULL;
    struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(5060) };
    socklen_t n = sizeof a;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (h) memcpy(&a.sin_addr, h->h_addr, 4);
    strcpy(ip, h && !connect(fd, (struct sockaddr *)&a, n) && !getsockname(fd, (struct sockaddr *)&a, &n) ? inet_ntoa(a.sin_addr) : "0.0.0.0");
    close(fd);
}

static int started(JNIEnv *e)
{
    return lc || (throwf(e, DE, "not started"), 0);
}

D(void, stop)
{
    if (!lc) return;
    running = 0;
    pthread_join(thread, NULL);
    LOCKED(linphone_core_stop(lc); linphone_core_unref(lc); lc = NULL; account = NULL);
}

D(void, start, jobject configuration)
{
    Java_com_cylalio_communicator_dialer_Dialer_stop(e, cls);
    if (!dialer) dialer = JN(NewGlobalRef, cls), callclass = JN(NewGlobalRef, JN(FindClass, DP "Call"));
    jobject old = config;
    config = JN(NewGlobalRef, configuration);
    JN(DeleteGlobalRef, old);
    for (int i = 0; i < STRINGS; i++) free(cf[i]), cf[i] = getstr(e, config, names[i]);
    port = FIELD("sipServerPort", Int, "I");
    transport = FIELD("sipTransport", Int, "I");
    int local = FIELD("sipLocalPort", Int, "I");
    float timeout = FIELD("answerTimeout", Float, "F");
    jobjectArray codecs = FIELD("desiredCodecs", Object, "[Ljava/lang/String;");
    snprintf(identity, sizeof identity, "sip:%s@%s:%d", cf[USER], cf[HOST], port);

    /* SIP and media bind to the address facing the server; the data directory must exist. */
    char ip[INET_ADDRSTRLEN], s[512];
    facing(cf[HOST], ip);
    snprintf(s, sizeof s, "%s/.local/share/linphone/", getenv("HOME"));
    for (char *p = s + 1; (p = strchr(p, '/')); *p++ = '/') *p = 0, mkdir(s, 0700);
    snprintf(s, sizeof s, "[sip]\nbind_address=%s\nsip_port=%d\nsip_tcp_port=%d\nsip_tls_port=%d\n[rtp]\nbind_address=%s\n",
             ip, transport == 0 ? local : 0, transport == 1 ? local : 0, transport == 2 ? local : 0, ip);
    LinphoneFactory *f = linphone_factory_get();
    LinphoneConfig *lconf = linphone_factory_create_config_from_string(f, s);
    pthread_mutex_lock(&lock);
    lc = linphone_factory_create_core_with_config_3(f, lconf, NULL);
    linphone_config_unref(lconf);
    LinphoneCoreCbs *cbs = linphone_factory_create_core_cbs(f);
    linphone_core_cbs_set_call_state_changed(cbs, on_state);
    linphone_core_add_callbacks(lc, cbs);
    linphone_core_cbs_unref(cbs);
    linphone_core_set_primary_contact(lc, identity);
    for (char **a = cf + USER; a <= cf + TURN_USER; a += TURN_USER - USER) {
        LinphoneAuthInfo *ai = a[0] && a[1] ? linphone_factory_create_auth_info(f, a[0], NULL, a[1], NULL, a[2], NULL) : NULL;
        if (ai) linphone_core_add_auth_info(lc, ai), linphone_auth_info_unref(ai);
    }
    LinphoneNatPolicy *np = linphone_core_create_nat_policy(lc);
    linphone_nat_policy_set_stun_server(np, cf[TURN] ? cf[TURN] : cf[STUN]);
    linphone_nat_policy_set_stun_server_username(np, cf[TURN_USER]);
    linphone_nat_policy_enable_stun(np, cf[STUN] != NULL);
    linphone_nat_policy_enable_turn(np, cf[TURN] != NULL);
    linphone_nat_policy_enable_ice(np, FIELD("enableICE", Boolean, "Z"));
    linphone_core_set_nat_policy(lc, np);
    linphone_nat_policy_unref(np);
    if (FIELD("enableSRTP", Boolean, "Z")) linphone_core_set_media_encryption(lc, LinphoneMediaEncryptionSRTP);
    if (timeout >= 1) linphone_core_set_inc_timeout(lc, timeout);
    if (cf[RINGBACK]) linphone_core_set_ringback(lc, cf[RINGBACK]);
    if (cf[DEVICE]) linphone_core_set_capture_device(lc, cf[DEVICE]), linphone_core_set_playback_device(lc, cf[DEVICE]);
    bctbx_list_t *types = codecs ? linphone_core_get_audio_payload_types(lc) : NULL;
    for (bctbx_list_t *i = types; i; i = i->next) {
        int on = 0;
        for (int k = 0; k < JN(GetArrayLength, codecs); k++) {
            char *name = jdup(e, JN(GetObjectArrayElement, codecs, k));
            on |= name && !strcasecmp(name, linphone_payload_type_get_mime_type(i->data));
            free(name);
        }
        linphone_payload_type_enable(i->data, on);
    }
    bctbx_list_free_with_data(types, (bctbx_list_free_func)linphone_payload_type_unref);
    if (linphone_core_start(lc)) linphone_core_unref(lc), lc = NULL, throwf(e, DE, "the core did not start");
    else running = 1, pthread_create(&thread, NULL, iterate, NULL);
    pthread_mutex_unlock(&lock);
}

D(void, restart)
{
    if (!config) return throwf(e, DE, "never started");
    Java_com_cylalio_communicator_dialer_Dialer_start(e, cls, config);
}

D(void, handleNetworkAddressChange)
{
    char ip[INET_ADDRSTRLEN];
    facing(cf[HOST], ip);
    LOCKED(
        if (started(e)) {
            linphone_config_set_string(linphone_core_get_config(lc), "sip", "bind_address", ip);
            linphone_config_set_string(linphone_core_get_config(lc), "rtp", "bind_address", ip);
            linphone_core_set_network_reachable(lc, FALSE);
            linphone_core_set_network_reachable(lc, TRUE);
        });
}

/* Turns registration on or off and waits for the answer. */
static void registration(JNIEnv *e, int on)
{
    int state = LinphoneRegistrationFailed, done = REG(Failed) | (on ? REG(Ok) : REG(None) | REG(Cleared));
    pthread_mutex_lock(&lock);
    if (started(e) && (account || on)) {
        LinphoneAccountParams *p = linphone_core_create_account_params(lc);
        LinphoneAddress *id = linphone_factory_create_address(linphone_factory_get(), identity);
        char server[512];
        snprintf(server, sizeof server, "sip:%s:%d;transport=%s", cf[HOST], port, (char *[]){ "udp", "tcp", "tls" }[transport % 3]);
        linphone_account_params_set_identity_address(p, id);
        linphone_account_params_set_server_addr(p, server);
        linphone_account_params_set_register_enabled(p, on);
        if (account) linphone_account_set_params(account, p);
        else linphone_core_add_account(lc, account = linphone_core_create_account(lc, p)), linphone_account_unref(account);
        linphone_address_unref(id);
        linphone_account_params_unref(p);
        state = 31;
    }
    pthread_mutex_unlock(&lock);
    while (!(done >> state & 1)) {
        usleep(10000);
        LOCKED(state = account ? linphone_account_get_state(account) : LinphoneRegistrationFailed);
    }
    if (on && state != LinphoneRegistrationOk) throwf(e, DE, "registration of %s failed", identity);
}

D(void, register) { registration(e, 1); }
D(void, unregister) { registration(e, 0); }

D(jobject, makeCall, jstring party)
{
    char *p = jdup(e, party), uri[512];
    snprintf(uri, sizeof uri, !p || strchr(p, '@') ? "%s" : "sip:%s@%s:%d", p, cf[HOST], port);
    free(p);
    jobject j = NULL;
    LOCKED(
        LinphoneCall *c = started(e) ? linphone_core_invite(lc, uri) : NULL;
        Rec *r = c ? linphone_call_get_user_data(c) : NULL;
        if (r) j = JN(NewLocalRef, r->java);
        else throwf(e, DE, "cannot call %s", uri));
    return j;
}

static Rec *rec(JNIEnv *e, jobject o)
{
    Rec *r = getref(e, o);
    if (!r) throwf(e, "java/lang/IllegalStateException", "closed");
    return r;
}

C(void, close)
{
    LOCKED(
        Rec *r = getref(e, o);
        if (r) {
            linphone_call_set_user_data(r->call, NULL);
            linphone_call_unref(r->call);
            JN(DeleteGlobalRef, r->java);
            free(r);
            setref(e, o, 0);
        });
}

/* A call control: DialerException once the call has ended or when refused. */
#define OP(name, expr, ...) C(void, name, ##__VA_ARGS__) \
    { LOCKED(Rec *r = rec(e, o); if (r && (r->status >= TERMINATED || (expr))) throwf(e, DE, #name " failed on call %d", r->id)); }
OP(hold, linphone_call_pause(r->call))
OP(releaseHold, linphone_call_resume(r->call))
OP(answer, linphone_call_accept(r->call))
OP(reject, decline(r->call, (int[]){ 480, 486, 500 }[ordinal(e, reason)]), jobject reason)
OP(muteMicrophone, (linphone_call_set_microphone_muted(r->call, TRUE), 0))
OP(unmuteMicrophone, (linphone_call_set_microphone_muted(r->call, FALSE), 0))
OP(hangup, linphone_call_terminate(r->call))
OP(sendDTMFTone, linphone_call_send_dtmf(r->call, (char)tone), jchar tone)

C(jboolean, isMicrophoneMuted)
{
    jboolean v = 0;
    LOCKED(Rec *r = rec(e, o); v = r && linphone_call_get_microphone_muted(r->call));
    return v;
}

static jstring detail(JNIEnv *e, jobject o, int what)
{
    jstring s = NULL;
    LOCKED(
        Rec *r = rec(e, o);
        const LinphoneAddress *a = r ? linphone_call_get_remote_address(r->call) : NULL;
        char *party = a ? linphone_address_as_string(a) : NULL;
        if (r) s = js(e, (const char *[]){ linphone_call_log_get_call_id(linphone_call_get_call_log(r->call)), party,
            linphone_address_get_username(a), linphone_address_get_display_name(a), linphone_call_get_remote_contact(r->call) }[what]);
        bctbx_free(party));
    return s;
}

#define DETAIL(name, i) C(jstring, name) { return detail(e, o, i); }
DETAIL(getCallIdentifier, 0) DETAIL(getRemoteParty, 1) DETAIL(getRemoteClid, 2) DETAIL(getRemoteName, 3) DETAIL(getRemoteContact, 4)
#define NUMBER(type, name, field) C(type, name) { Rec *r = rec(e, o); return r ? r->field : 0; }
NUMBER(jlong, getTimeStarted, started) NUMBER(jlong, getTimeAnswered, answered) NUMBER(jlong, getTimeEnded, ended)
NUMBER(jint, getGroupIdentifier, id) NUMBER(jint, _1getStatus, status)

C(jboolean, _1waitForTermination, jlong ms)
{
    Rec *r = rec(e, o);
    for (jlong t = now(); r && r->status < TERMINATED && now() - t < ms;) usleep(5000);
    return r && r->status >= TERMINATED;
}
