/*
 * Stand-in for the whisper engine (the JNI library lina_whisper, which cannot be had here).
 * It exports the same native method as the real engine, Transcribe.nativeRun(model, pcm, lang,
 * threads), and answers from its input: it checks that the model file opens and reports how long
 * the heard sound is (16 kHz mono samples) and how loud it is. It recognises no speech.
 * Built by .ci/run with the machine's gcc (see README-section.md).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT jbyteArray JNICALL
Java_ru_solsalin_messenger_Transcribe_nativeRun(JNIEnv *env, jclass cls, jstring model,
                                                jfloatArray pcm, jstring lang, jint threads) {
    (void) cls; (void) lang; (void) threads;
    /* Без модели настоящий движок не работает: null, как при его ошибке. */
    const char *path = (*env)->GetStringUTFChars(env, model, NULL);
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, model, path);
    if (!f) return NULL;
    fclose(f);

    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) s[i] * s[i];
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    double rms = n > 0 ? sqrt(sum / n) : 0;

    char text[128];
    if (rms < 0.001) snprintf(text, sizeof text, "(тишина, %.1f с)", n / 16000.0);
    else snprintf(text, sizeof text, "(звук %.1f с, громкость %.2f)", n / 16000.0, rms);
    jsize len = (jsize) strlen(text);
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *) text);
    return out;
}
