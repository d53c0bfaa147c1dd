/*
 * Stand-in for libNuOneExLib, the native voice codec behind com.dalrino.nuoneex.MainActivity
 * (EncodeFile/DecodeFile), which the build cannot have. tools/prepare.sh compiles it with gcc into
 * target/native/libNuOneExLib.so, loaded from java.library.path (pom.xml, surefire's argLine).
 *
 * It keeps the layout that the app reads: a 12-byte header (bytes 0-3 the number of samples,
 * 4-7 the sample rate, 8-9 the bits per frame, 320, 10-11 the samples per frame, 320, all little
 * endian), then 40 bytes for each frame of 320 16-bit samples, the last frame padded with silence.
 * Its own coding, lossy: each byte is the mean of 8 samples, mu-law companded (not inverted, so a
 * zero byte is silence); decoding interpolates between the means, 640 bytes a frame.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define SAMPLES_PER_FRAME 320
#define BITS_PER_FRAME 320
#define BYTES_PER_FRAME (BITS_PER_FRAME / 8)
#define SAMPLES_PER_BYTE (SAMPLES_PER_FRAME / BYTES_PER_FRAME)
#define HEADER 12

static uint8_t compand(int sample) {
    int sign = sample < 0 ? 0x80 : 0, exponent = 7, mask;
    if (sample < 0) sample = -sample;
    if (sample > 32635) sample = 32635;
    sample += 0x84;
    for (mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) exponent--;
    return (uint8_t) (sign | (exponent << 4) | ((sample >> (exponent + 3)) & 0x0f));
}

static int expand(uint8_t code) {
    int exponent = (code >> 4) & 0x07;
    int sample = ((((code & 0x0f) << 3) + 0x84) << exponent) - 0x84;
    return code & 0x80 ? -sample : sample;
}

static void put_le(uint8_t *p, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (uint8_t) (value >> (8 * i));
}

/* Returns the bytes written to dest_buf, or -1 if the arguments or dest_buf's size do not fit. */
JNIEXPORT jint JNICALL Java_com_dalrino_nuoneex_MainActivity_EncodeFile(JNIEnv *env, jobject self,
        jbyteArray source_buf, jint length, jshort bits_per_frame, jbyteArray dest_buf, jint sample_rate) {
    if (source_buf == NULL || dest_buf == NULL || length < 0 || bits_per_frame != BITS_PER_FRAME
            || length > (*env)->GetArrayLength(env, source_buf)) return -1;
    int samples = length / 2;
    int frames = (samples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
    int size = HEADER + frames * BYTES_PER_FRAME;
    if ((*env)->GetArrayLength(env, dest_buf) < size) return -1;

    jbyte *in = (*env)->GetByteArrayElements(env, source_buf, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, dest_buf, NULL);
    uint8_t *src = (uint8_t *) in, *dst = (uint8_t *) out;
    put_le(dst, (uint32_t) samples, 4);
    put_le(dst + 4, (uint32_t) sample_rate, 4);
    put_le(dst + 8, BITS_PER_FRAME, 2);
    put_le(dst + 10, SAMPLES_PER_FRAME, 2);
    for (int b = 0; b < frames * BYTES_PER_FRAME; b++) {
        int sum = 0;
        for (int i = b * SAMPLES_PER_BYTE; i < (b + 1) * SAMPLES_PER_BYTE; i++) {
            if (i < samples) sum += (int16_t) (src[2 * i] | src[2 * i + 1] << 8);
        }
        dst[HEADER + b] = compand(sum / SAMPLES_PER_BYTE);
    }
    (*env)->ReleaseByteArrayElements(env, source_buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest_buf, out, 0);
    return size;
}

/* Returns the bytes written to dest_buf (640 a frame), or -1 if the header or sizes do not fit. */
JNIEXPORT jint JNICALL Java_com_dalrino_nuoneex_MainActivity_DecodeFile(JNIEnv *env, jobject self,
        jbyteArray source_buf, jint length, jbyteArray dest_buf) {
    if (source_buf == NULL || dest_buf == NULL || length < HEADER
            || length > (*env)->GetArrayLength(env, source_buf)) return -1;
    jbyte *in = (*env)->GetByteArrayElements(env, source_buf, NULL);
    uint8_t *src = (uint8_t *) in;
    int bits = src[8] | src[9] << 8;
    int frames = (length - HEADER) / BYTES_PER_FRAME;
    int size = frames * SAMPLES_PER_FRAME * 2;
    if (bits != BITS_PER_FRAME || (*env)->GetArrayLength(env, dest_buf) < size) {
        (*env)->ReleaseByteArrayElements(env, source_buf, in, JNI_ABORT);
        return -1;
    }
    jbyte *out = (*env)->GetByteArrayElements(env, dest_buf, NULL);
    uint8_t *dst = (uint8_t *) out;
    int codes = frames * BYTES_PER_FRAME;
    for (int b = 0; b < codes; b++) {
        int from = expand(src[HEADER + b]);
        int to = b + 1 < codes ? expand(src[HEADER + b + 1]) : from;
        for (int k = 0; k < SAMPLES_PER_BYTE; k++) {
            int sample = from + (to - from) * k / SAMPLES_PER_BYTE;
            int i = b * SAMPLES_PER_BYTE + k;
            dst[2 * i] = (uint8_t) sample;
            dst[2 * i + 1] = (uint8_t) (sample >> 8);
        }
    }
    (*env)->ReleaseByteArrayElements(env, source_buf, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dest_buf, out, 0);
    return size;
}
