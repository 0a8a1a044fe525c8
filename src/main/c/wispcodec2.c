/*
 * libwispcodec2: the native side of nl.norlavo.wisp.voice.Codec2, over Debian's libcodec2.
 * One Codec2 object owns one codec state, kept as a jlong handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <codec2/codec2.h>

static struct CODEC2 *state(jlong handle) {
    return (struct CODEC2 *) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeCreate(
        JNIEnv *env, jclass cls, jint mode) {
    (void) env;
    (void) cls;
    return (jlong) (intptr_t) codec2_create(mode);
}

JNIEXPORT void JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeDestroy(
        JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    codec2_destroy(state(handle));
}

JNIEXPORT jint JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeBytesPerFrame(
        JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    return codec2_bytes_per_frame(state(handle));
}

JNIEXPORT jint JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeSamplesPerFrame(
        JNIEnv *env, jclass cls, jlong handle) {
    (void) env;
    (void) cls;
    return codec2_samples_per_frame(state(handle));
}

JNIEXPORT void JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeSetEq(
        JNIEnv *env, jclass cls, jlong handle, jboolean on) {
    (void) env;
    (void) cls;
    codec2_700c_eq(state(handle), on ? 1 : 0);
}

/* Encodes every frame of the samples; a last partial frame is completed with silence. */
JNIEXPORT jbyteArray JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeEncode(
        JNIEnv *env, jclass cls, jlong handle, jshortArray pcm) {
    (void) cls;
    struct CODEC2 *codec = state(handle);
    int samples = codec2_samples_per_frame(codec);
    int bytes = codec2_bytes_per_frame(codec);
    jsize length = (*env)->GetArrayLength(env, pcm);
    jsize frames = (length + samples - 1) / samples;
    jbyteArray out = (*env)->NewByteArray(env, frames * bytes);
    if (out == NULL || frames == 0) {
        return out;
    }
    short *speech = calloc((size_t) frames * samples, sizeof(short));
    unsigned char *bits = malloc((size_t) frames * bytes);
    if (speech == NULL || bits == NULL) {
        free(speech);
        free(bits);
        return NULL;
    }
    (*env)->GetShortArrayRegion(env, pcm, 0, length, speech);
    for (jsize frame = 0; frame < frames; frame++) {
        codec2_encode(codec, bits + (size_t) frame * bytes, speech + (size_t) frame * samples);
    }
    (*env)->SetByteArrayRegion(env, out, 0, frames * bytes, (const jbyte *) bits);
    free(speech);
    free(bits);
    return out;
}

/* Decodes every whole frame of the bits. */
JNIEXPORT jshortArray JNICALL Java_nl_norlavo_wisp_voice_Codec2_nativeDecode(
        JNIEnv *env, jclass cls, jlong handle, jbyteArray data) {
    (void) cls;
    struct CODEC2 *codec = state(handle);
    int samples = codec2_samples_per_frame(codec);
    int bytes = codec2_bytes_per_frame(codec);
    jsize frames = (*env)->GetArrayLength(env, data) / bytes;
    jshortArray out = (*env)->NewShortArray(env, frames * samples);
    if (out == NULL || frames == 0) {
        return out;
    }
    unsigned char *bits = malloc((size_t) frames * bytes);
    short *speech = malloc((size_t) frames * samples * sizeof(short));
    if (speech == NULL || bits == NULL) {
        free(speech);
        free(bits);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, frames * bytes, (jbyte *) bits);
    for (jsize frame = 0; frame < frames; frame++) {
        codec2_decode(codec, speech + (size_t) frame * samples, bits + (size_t) frame * bytes);
    }
    (*env)->SetShortArrayRegion(env, out, 0, frames * samples, speech);
    free(speech);
    free(bits);
    return out;
}
