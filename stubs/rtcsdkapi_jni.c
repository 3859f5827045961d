/*
 * Plain stand-in for librtcsdkapi_jni, the SDK's native call engine (WebRTC, a signaling client and
 * its server), which is not part of this project. No network and no media: its signaling server is
 * a table of accounts inside the engine, and every event goes to the RTCEngineEventHandler on the
 * calling thread before the call returns. It also gives plain bodies to the WebRTC natives that the
 * SDK's Java reaches. pom.xml builds it into stubs/target/librtcsdkapi_jni.so.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* RTCEngine's error codes */
#define ERROR_ACCT_ALREADY_TAKEN (-1)
#define ERROR_ACCT_DOES_NOT_EXIST (-2)
#define ERROR_ACCT_USER_BUSY (-3)

#define STR "Ljava/lang/String;"
#define INT "Ljava/lang/Integer;"

enum { IDLE, RINGING, IN_CALL };

typedef struct {
    jobject handler;
    char *user_id;
    FILE *log;
    jboolean video;
    char **accounts;
    int account_count;
    int keep_alive;
    int state;
    char *peer;
    jobject local_sink;
} Engine;

#define ENGINE(handle) ((Engine *) (intptr_t) (handle))

/* 1-based places of CallStatus's video fields in its constructor */
static const int video_fields[] = {1, 3, 5, 6, 8, 10, 11, 13, 15, 16, 18};

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring new_string(JNIEnv *env, const char *s) {
    return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static jobject box_int(JNIEnv *env, int value) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c,
            (*env)->GetStaticMethodID(env, c, "valueOf", "(I)" INT), value);
}

static jobject call_getter(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->CallObjectMethod(env, obj,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static void log_line(Engine *e, const char *fmt, ...) {
    if (e->log == NULL) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(e->log, fmt, ap);
    va_end(ap);
    fputc('\n', e->log);
    fflush(e->log);
}

/* Logs the event, then calls handler.name with the arguments that follow sig. */
static void emit(JNIEnv *env, Engine *e, const char *name, const char *detail, const char *sig, ...) {
    if ((*env)->ExceptionCheck(env)) return;
    log_line(e, *detail ? "event %s %s" : "event %s", name, detail);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->handler), name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, e->handler, m, ap);
    va_end(ap);
}

/* Drops the kept preview sink and keeps sink (NULL keeps none). */
static void keep_local_sink(JNIEnv *env, Engine *e, jobject sink) {
    if (e->local_sink != NULL) (*env)->DeleteGlobalRef(env, e->local_sink);
    e->local_sink = sink == NULL ? NULL : (*env)->NewGlobalRef(env, sink);
}

static int find_account(Engine *e, const char *account) {
    for (int i = 0; i < e->account_count; i++) {
        if (strcmp(e->accounts[i], account) == 0) return i;
    }
    return -1;
}

static jint acct_error(JNIEnv *env, Engine *e, jstring account, const char *name, int code) {
    emit(env, e, "onAcctError", name, "(" STR INT ")V", account, box_int(env, code));
    return code;
}

static jint runtime_error(JNIEnv *env, Engine *e, const char *action, const char *message) {
    emit(env, e, "onRuntimeError", action, "(" STR INT STR ")V",
            new_string(env, action), box_int(env, -1), new_string(env, message));
    return -1;
}

JNIEXPORT jlong JNICALL Java_com_melmebex_call_RTCEngineFactory_nativeCreateRTCEngine(
        JNIEnv *env, jclass clazz, jobject context, jlong adm, jobject encoder, jobject decoder,
        jobject handler) {
    Engine *e = calloc(1, sizeof(Engine));
    e->handler = (*env)->NewGlobalRef(env, handler);
    e->user_id = dup_string(env, call_getter(env, context, "getUserId", "()" STR));
    char *log_path = dup_string(env, call_getter(env, context, "getLogFilePath", "()" STR));
    jobject level = call_getter(env, context, "getLogLevel", "()" INT);
    jobject video = call_getter(env, context, "getVideoCallEnabled", "()Ljava/lang/Boolean;");
    e->video = video != NULL && (*env)->CallBooleanMethod(env, video,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, video), "booleanValue", "()Z"));
    if (log_path != NULL) {
        e->log = fopen(log_path, "a");
        free(log_path);
    }
    char level_text[16] = "null";
    if (level != NULL) {
        snprintf(level_text, sizeof level_text, "%d", (*env)->CallIntMethod(env, level,
                (*env)->GetMethodID(env, (*env)->GetObjectClass(env, level), "intValue", "()I")));
    }
    log_line(e, "createEngine userId=%s logLevel=%s audioDeviceModule=%lld video=%d",
            e->user_id, level_text, (long long) adm, e->video);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL Java_com_melmebex_call_RTCEngineFactory_nativeFreeRTCEngine(
        JNIEnv *env, jclass clazz, jlong handle) {
    Engine *e = ENGINE(handle);
    log_line(e, "freeEngine");
    (*env)->DeleteGlobalRef(env, e->handler);
    keep_local_sink(env, e, NULL);
    if (e->log != NULL) fclose(e->log);
    for (int i = 0; i < e->account_count; i++) free(e->accounts[i]);
    free(e->accounts);
    free(e->user_id);
    free(e->peer);
    free(e);
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeRegisterAccount(
        JNIEnv *env, jclass clazz, jlong handle, jstring account) {
    Engine *e = ENGINE(handle);
    char *name = dup_string(env, account);
    log_line(e, "request registerAccount %s", name);
    if (find_account(e, name) >= 0) {
        jint code = acct_error(env, e, account, name, ERROR_ACCT_ALREADY_TAKEN);
        free(name);
        return code;
    }
    e->accounts = realloc(e->accounts, (e->account_count + 1) * sizeof(char *));
    e->accounts[e->account_count++] = name;
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    jobject success = (*env)->GetStaticObjectField(env, boolean,
            (*env)->GetStaticFieldID(env, boolean, "TRUE", "Ljava/lang/Boolean;"));
    emit(env, e, "onRegistered", name, "(" STR "Ljava/lang/Boolean;)V", account, success);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeListPeers(
        JNIEnv *env, jclass clazz, jlong handle) {
    Engine *e = ENGINE(handle);
    log_line(e, "request listPeers");
    for (int i = 0; i < e->account_count; i++) {
        emit(env, e, "onUserJoin", e->accounts[i], "(" STR ")V", new_string(env, e->accounts[i]));
    }
    e->keep_alive++;
    emit(env, e, "onKeepAlive", "", "(" INT ")V", box_int(env, e->keep_alive));
    return e->account_count;
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeCallPeer(
        JNIEnv *env, jclass clazz, jlong handle, jstring peer, jobject remote_sink) {
    Engine *e = ENGINE(handle);
    char *name = dup_string(env, peer);
    log_line(e, "request callPeer %s", name);
    jint code = 0;
    if (find_account(e, name) < 0) {
        code = acct_error(env, e, peer, name, ERROR_ACCT_DOES_NOT_EXIST);
    } else if (e->state != IDLE) {
        code = acct_error(env, e, peer, name, ERROR_ACCT_USER_BUSY);
    } else {
        e->state = RINGING;
        free(e->peer);
        e->peer = name;
        name = NULL;
        emit(env, e, "onCalling", "", "()V");
        /* every account lives on this engine, so the call comes back here at once */
        emit(env, e, "onIncomingCall", e->user_id, "(" STR ")V", new_string(env, e->user_id));
    }
    free(name);
    return code;
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeAccept(
        JNIEnv *env, jclass clazz, jlong handle, jobject remote_sink) {
    Engine *e = ENGINE(handle);
    log_line(e, "request accept");
    if (e->state != RINGING) return runtime_error(env, e, "accept", "no incoming call");
    e->state = IN_CALL;
    emit(env, e, "onAccepted", "", "()V");
    emit(env, e, "onUserJoin", e->peer, "(" STR ")V", new_string(env, e->peer));

    jvalue fields[18];
    for (int place = 1; place <= 18; place++) {
        int is_video = 0;
        for (size_t i = 0; i < sizeof video_fields / sizeof video_fields[0]; i++) {
            is_video |= video_fields[i] == place;
        }
        fields[place - 1].l = is_video && !e->video ? NULL : box_int(env, place);
    }
    jclass status_class = (*env)->FindClass(env, "com/melmebex/call/CallStatus");
    jmethodID init = (*env)->GetMethodID(env, status_class, "<init>",
            "(" INT INT INT INT INT INT INT INT INT INT INT INT INT INT INT INT INT INT ")V");
    jobject status = (*env)->NewObjectA(env, status_class, init, fields);
    emit(env, e, "onCallStatus", "", "(Lcom/melmebex/call/CallStatus;)V", status);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeReject(
        JNIEnv *env, jclass clazz, jlong handle) {
    Engine *e = ENGINE(handle);
    log_line(e, "request reject");
    if (e->state != RINGING) return runtime_error(env, e, "reject", "no incoming call");
    e->state = IDLE;
    emit(env, e, "onHangup", "", "()V");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeHangup(
        JNIEnv *env, jclass clazz, jlong handle) {
    Engine *e = ENGINE(handle);
    log_line(e, "request hangup");
    if (e->state == IDLE) return runtime_error(env, e, "hangup", "no call");
    int was = e->state;
    e->state = IDLE;
    if (was == RINGING) {
        emit(env, e, "onMissingCall", e->user_id, "(" STR ")V", new_string(env, e->user_id));
    } else {
        emit(env, e, "onUserLeave", e->peer, "(" STR ")V", new_string(env, e->peer));
    }
    emit(env, e, "onHangup", "", "()V");
    return 0;
}

JNIEXPORT jobject JNICALL Java_com_melmebex_call_RTCEngine_nativeGetJavaVideoCapturerObserver(
        JNIEnv *env, jclass clazz, jlong handle) {
    jclass observer = (*env)->FindClass(env, "org/webrtc/NativeCapturerObserver");
    return (*env)->NewObject(env, observer, (*env)->GetMethodID(env, observer, "<init>", "(J)V"), handle);
}

JNIEXPORT jint JNICALL Java_com_melmebex_call_RTCEngine_nativeStartPreview(
        JNIEnv *env, jclass clazz, jlong handle, jobject local_sink) {
    Engine *e = ENGINE(handle);
    log_line(e, "request startPreview");
    keep_local_sink(env, e, local_sink);
    return 0;
}

JNIEXPORT void JNICALL Java_com_melmebex_call_RTCEngine_nativeStopPreview(
        JNIEnv *env, jclass clazz, jlong handle) {
    Engine *e = ENGINE(handle);
    log_line(e, "request stopPreview");
    keep_local_sink(env, e, NULL);
}

/* The capturer observer's track source carries the engine's handle. */
JNIEXPORT void JNICALL Java_org_webrtc_NativeAndroidVideoTrackSource_nativeSetState(
        JNIEnv *env, jclass clazz, jlong handle, jboolean capturing) {
    log_line(ENGINE(handle), "camera %s", capturing ? "capturing" : "stopped");
}

/* WebRTC natives: only the addresses of these are used, as non-zero handles. */
static char encoder_factory, decoder_factory, audio_device_module;

JNIEXPORT jlong JNICALL Java_org_webrtc_SoftwareVideoEncoderFactory_nativeCreateFactory(
        JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) &encoder_factory;
}

JNIEXPORT jlong JNICALL Java_org_webrtc_SoftwareVideoDecoderFactory_nativeCreateFactory(
        JNIEnv *env, jclass clazz) {
    return (jlong) (intptr_t) &decoder_factory;
}

JNIEXPORT jlong JNICALL Java_org_webrtc_audio_JavaAudioDeviceModule_nativeCreateAudioDeviceModule(
        JNIEnv *env, jclass clazz, jobject context, jobject audio_manager, jobject record,
        jobject track, jint input_rate, jint output_rate, jboolean stereo_in, jboolean stereo_out) {
    return (jlong) (intptr_t) &audio_device_module;
}

JNIEXPORT void JNICALL Java_org_webrtc_JniCommon_nativeReleaseRef(JNIEnv *env, jclass clazz, jlong ref) {
}

JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateCounts(
        JNIEnv *env, jclass clazz, jstring name, jint min, jint max, jint bucket_count) {
    return 0;
}

JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateEnumeration(
        JNIEnv *env, jclass clazz, jstring name, jint max) {
    return 0;
}

JNIEXPORT void JNICALL Java_org_webrtc_Histogram_nativeAddSample(
        JNIEnv *env, jclass clazz, jlong handle, jint sample) {
}
