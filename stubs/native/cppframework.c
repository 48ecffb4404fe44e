/*
 * Stand-in for the native library "cppframework" (libcppframework.so), which is outside code
 * that cannot be had here. It implements just the two JNI functions that
 * com.lantatra.cpppluginframework.jni.CpppluginFrameworkJniInterface calls: EncryptInCpp turns
 * the bytes into other bytes with a keyed, reversible transform, and DecryptInCpp turns them
 * back. A null or empty array comes back as it went in.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

static const char KEY[] = "cppframework-stand-in";

/* A keystream byte for position i, from a xorshift generator seeded by the key. */
static void transform(jbyte *data, jsize length) {
    uint32_t state = 2166136261u;
    for (const char *k = KEY; *k; k++) {
        state = (state ^ (uint8_t)*k) * 16777619u;
    }
    for (jsize i = 0; i < length; i++) {
        state ^= state << 13;
        state ^= state >> 17;
        state ^= state << 5;
        data[i] ^= (jbyte)(state >> 24);
    }
}

static jbyteArray run(JNIEnv *env, jbyteArray input) {
    if (input == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, input);
    jbyteArray output = (*env)->NewByteArray(env, length);
    if (output == NULL || length == 0) {
        return output;
    }
    jbyte *data = malloc(length);
    (*env)->GetByteArrayRegion(env, input, 0, length, data);
    transform(data, length);
    (*env)->SetByteArrayRegion(env, output, 0, length, data);
    free(data);
    return output;
}

JNIEXPORT jbyteArray JNICALL
Java_com_lantatra_cpppluginframework_jni_CpppluginFrameworkJniInterface_EncryptInCpp(JNIEnv *env, jclass cls, jbyteArray input) {
    return run(env, input);
}

JNIEXPORT jbyteArray JNICALL
Java_com_lantatra_cpppluginframework_jni_CpppluginFrameworkJniInterface_DecryptInCpp(JNIEnv *env, jclass cls, jbyteArray input) {
    return run(env, input);
}
