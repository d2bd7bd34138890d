/*
 * Host stand-in for libnative.so, TransmitterActivity's sidetone stream. The real library opens an
 * audio stream with the Android NDK on a phone; this one keeps the stream's settings and the
 * key's state, so that the transmit screen runs on a machine with no NDK and no sound device.
 */
#include <jni.h>

static int stream_open, key_down, frequency, sine, front;

JNIEXPORT jint JNICALL Java_com_dravivik_morse_TransmitterActivity_createStream(
        JNIEnv *env, jobject self, jint freq, jboolean is_sine, jint front_ms) {
    frequency = freq;
    sine = is_sine;
    front = front_ms;
    key_down = 0;
    stream_open = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dravivik_morse_TransmitterActivity_playSound(
        JNIEnv *env, jobject self, jboolean key) {
    if (!stream_open) return -1;
    key_down = key;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dravivik_morse_TransmitterActivity_destroyStream(
        JNIEnv *env, jobject self) {
    stream_open = 0;
    key_down = 0;
}
