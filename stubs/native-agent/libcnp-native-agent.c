/*
 * Stand-in for libcnp-native-agent.so, the profiler's native agent, which cannot be had. It
 * implements the natives of com.rendarel.apm.bootstrap.profiler.NativeAgentBridge plainly, so that
 * the Java side runs; it samples nothing.
 *
 * A session control request is text. "start <sessionId>" starts a session and answers
 * ProfilingSessionStarted; "stop" sends the call stack tags seen during the session, one per line,
 * as profile data of type "CallstackTags", then answers ProfilingSessionStopped. Answers and data
 * go to ProfilerService.sendControlResponse and sendProfileData, with the request as the buffer.
 *
 * Built by dist/pom.xml: gcc -shared -fPIC into native-agent/<arch>/ of the agent folder.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <unistd.h>

#define TAG_SIZE 512
#define TAGS_SIZE 65536

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The distinct tags seen since the session started, each ended by '\n'. */
static char tags[TAGS_SIZE];
static size_t tags_len;

/* The threads that ProfilerService put in the wall-clock filter, counted only. */
static int filtered_threads;

/* The tag of this thread, which samples of it would carry; "" when none. */
static __thread char current_tag[TAG_SIZE];

static void remember(const char *tag) {
    size_t n = strlen(tag);
    const char *line = tags;
    pthread_mutex_lock(&lock);
    while (line < tags + tags_len) {
        const char *end = strchr(line, '\n');
        if ((size_t) (end - line) == n && memcmp(line, tag, n) == 0) {
            break;
        }
        line = end + 1;
    }
    if (line >= tags + tags_len && tags_len + n + 2 <= TAGS_SIZE) {
        memcpy(tags + tags_len, tag, n);
        tags_len += n;
        tags[tags_len++] = '\n';
        tags[tags_len] = '\0';
    }
    pthread_mutex_unlock(&lock);
}

/* Calls ProfilerService.getInstance().<method>(type, data), method being (String, byte[]) void. */
static void call_profiler(JNIEnv *env, const char *method, const char *type, const char *data, jsize len) {
    jclass cls = (*env)->FindClass(env, "com/rendarel/apm/bootstrap/profiler/ProfilerService");
    if (cls == NULL) {
        return;
    }
    jmethodID get = (*env)->GetStaticMethodID(env, cls, "getInstance",
            "()Lcom/rendarel/apm/bootstrap/profiler/ProfilerService;");
    jmethodID call = get == NULL ? NULL : (*env)->GetMethodID(env, cls, method, "(Ljava/lang/String;[B)V");
    if (call == NULL) {
        return;
    }
    jobject service = (*env)->CallStaticObjectMethod(env, cls, get);
    if (service == NULL) {
        return;
    }
    jstring jtype = (*env)->NewStringUTF(env, type);
    jbyteArray bytes = jtype == NULL ? NULL : (*env)->NewByteArray(env, len);
    if (bytes == NULL) {
        return;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) data);
    (*env)->CallVoidMethod(env, service, call, jtype, bytes);
}

JNIEXPORT void JNICALL Java_com_rendarel_apm_bootstrap_profiler_NativeAgentBridge_sessionControl(
        JNIEnv *env, jobject self, jbyteArray request) {
    char text[TAG_SIZE];
    jsize len = request == NULL ? 0 : (*env)->GetArrayLength(env, request);
    if (len >= TAG_SIZE) {
        len = TAG_SIZE - 1;
    }
    if (len > 0) {
        (*env)->GetByteArrayRegion(env, request, 0, len, (jbyte *) text);
    }
    text[len] = '\0';
    if (strncmp(text, "start", 5) == 0) {
        pthread_mutex_lock(&lock);
        tags_len = 0;
        tags[0] = '\0';
        pthread_mutex_unlock(&lock);
        call_profiler(env, "sendControlResponse", "ProfilingSessionStarted", text, len);
    } else if (strncmp(text, "stop", 4) == 0) {
        char *seen;
        size_t n;
        pthread_mutex_lock(&lock);
        n = tags_len;
        seen = malloc(n + 1);
        if (seen != NULL) {
            memcpy(seen, tags, n + 1);
        }
        pthread_mutex_unlock(&lock);
        if (seen != NULL) {
            call_profiler(env, "sendProfileData", "CallstackTags", seen, (jsize) n);
            free(seen);
        }
        if (!(*env)->ExceptionCheck(env)) {
            call_profiler(env, "sendControlResponse", "ProfilingSessionStopped", text, len);
        }
    }
}

JNIEXPORT void JNICALL Java_com_rendarel_apm_bootstrap_profiler_NativeAgentBridge_sendCallstackTag(
        JNIEnv *env, jobject self, jobject tag) {
    if (tag == NULL) {
        return;
    }
    jmethodID toString = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, tag), "toString",
            "()Ljava/lang/String;");
    jstring text = toString == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, tag, toString);
    const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
    if (chars == NULL) {
        return;
    }
    strncpy(current_tag, chars, TAG_SIZE - 1);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    remember(current_tag);
}

JNIEXPORT void JNICALL Java_com_rendarel_apm_bootstrap_profiler_NativeAgentBridge_removeCallstackTag(
        JNIEnv *env, jobject self, jobject tag) {
    current_tag[0] = '\0';
}

JNIEXPORT void JNICALL Java_com_rendarel_apm_bootstrap_profiler_NativeAgentBridge_filterThread0(
        JNIEnv *env, jobject self, jobject thread, jboolean add) {
    pthread_mutex_lock(&lock);
    filtered_threads += add ? 1 : -1;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_rendarel_apm_bootstrap_profiler_NativeAgentBridge_getThreadID(
        JNIEnv *env, jobject self) {
    return (jint) syscall(SYS_gettid);
}
