/*
 * Stand-in for the maker's native library libcpsdk.so, whose models can't be had here. It
 * implements MSJavaCppBridge.nativeInvoke by call id:
 *   init (0x1000001)          Boolean true when the app ID, the first config entry, is non-empty
 *   ModelOnText (0x1000004)   Integer verdict from a word rule: 1 (reject), 2 (self only) or 0
 *   ModelOnImage (0x1000002),
 *   processFrames (0x1000003) ASCII bytes, "WxH #RRGGBB" (mean colour) a frame, joined by ';'
 *   HTTP opcodes (0x3xxxx)    handed back to Java through MSJavaCppBridge.invokeJavaFun
 * Any other id gives null.
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define CP_INIT 0x1000001
#define CP_MODEL_ON_IMAG 0x1000002
#define CP_PROCESS_FRAMES 0x1000003
#define CP_MODEL_ON_TEXT 0x1000004
#define JAVA_HTTP 3

static const char *REJECT_WORDS[] = {"scam", "spam", "abuse", NULL};
static const char *SELF_WORDS[] = {"wechat", "qq", "telegram", NULL};


static jobject new_boolean(JNIEnv *env, jboolean value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID of = (*env)->GetStaticMethodID(env, cls, "valueOf", "(Z)Ljava/lang/Boolean;");
    return (*env)->CallStaticObjectMethod(env, cls, of, value);
}

static jobject new_integer(JNIEnv *env, jint value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID of = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, cls, of, value);
}

static jlong long_value(JNIEnv *env, jobject boxed) {
    jclass cls = (*env)->FindClass(env, "java/lang/Number");
    return (*env)->CallLongMethod(env, boxed, (*env)->GetMethodID(env, cls, "longValue", "()J"));
}

/* True when word stands in text as a whole word, case aside. */
static int has_word(const char *text, const char *word) {
    size_t len = strlen(word);
    for (const char *at = text; *at; at++) {
        if ((at == text || !isalnum((unsigned char) at[-1])) && strncasecmp(at, word, len) == 0
                && !isalnum((unsigned char) at[len])) {
            return 1;
        }
    }
    return 0;
}

static jint text_verdict(JNIEnv *env, jstring data) {
    if (data == NULL) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    jint verdict = 0;
    for (int i = 0; REJECT_WORDS[i] && verdict == 0; i++) {
        if (has_word(text, REJECT_WORDS[i])) verdict = 1;
    }
    for (int i = 0; SELF_WORDS[i] && verdict == 0; i++) {
        if (has_word(text, SELF_WORDS[i])) verdict = 2;
    }
    (*env)->ReleaseStringUTFChars(env, data, text);
    return verdict;
}

/* Six entries a frame: height, width, rowSize, orient, pixelFormat, int[] ARGB pixels. */
static jbyteArray describe_frames(JNIEnv *env, jobjectArray args) {
    jsize count = args ? (*env)->GetArrayLength(env, args) / 6 : 0;
    char *out = calloc((size_t) count * 64 + 1, 1);
    size_t used = 0;
    for (jsize f = 0; f < count; f++) {
        jlong height = long_value(env, (*env)->GetObjectArrayElement(env, args, f * 6));
        jlong width = long_value(env, (*env)->GetObjectArrayElement(env, args, f * 6 + 1));
        jintArray pixels = (*env)->GetObjectArrayElement(env, args, f * 6 + 5);
        jsize n = (*env)->GetArrayLength(env, pixels);
        jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
        unsigned long long r = 0, g = 0, b = 0;
        for (jsize i = 0; i < n; i++) {
            r += (argb[i] >> 16) & 0xff;
            g += (argb[i] >> 8) & 0xff;
            b += argb[i] & 0xff;
        }
        (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
        if (n > 0) {
            r /= n; g /= n; b /= n;
        }
        used += sprintf(out + used, "%s%lldx%lld #%02llX%02llX%02llX", f ? ";" : "",
                        (long long) width, (long long) height, r, g, b);
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) used);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) out);
    free(out);
    return result;
}

JNIEXPORT jobject JNICALL Java_com_bytedance_mobsec_matrix_MSJavaCppBridge_nativeInvoke(
        JNIEnv *env, jclass bridge, jint id, jint type, jlong delay, jstring data, jobject extra) {
    switch (id) {
        case CP_INIT: {
            jsize n = extra ? (*env)->GetArrayLength(env, extra) : 0;
            jstring app_id = n > 0 ? (*env)->GetObjectArrayElement(env, extra, 0) : NULL;
            return new_boolean(env, app_id != NULL && (*env)->GetStringUTFLength(env, app_id) > 0);
        }
        case CP_MODEL_ON_TEXT:
            return new_integer(env, text_verdict(env, data));
        case CP_MODEL_ON_IMAG:
        case CP_PROCESS_FRAMES:
            return describe_frames(env, extra);
        default:
            if ((id >> 16) == JAVA_HTTP) {
                jmethodID invoke = (*env)->GetStaticMethodID(env, bridge, "invokeJavaFun",
                        "(IIJLjava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;");
                return (*env)->CallStaticObjectMethod(env, bridge, invoke, id, type, delay, data, extra);
            }
            return NULL;
    }
}
