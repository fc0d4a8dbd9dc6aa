/*
 * JNI part of com.oblania.common.audio.LameMethodsAdapter: encodes a raw 16-bit PCM file into MP3
 * with LAME. SpeechRecorder writes its samples with DataOutputStream, so they are big-endian.
 * The build compiles it into libmp3lame.so against the system's LAME.
 */
#include <jni.h>
#include <stdio.h>
#include <arpa/inet.h>
#include <lame/lame.h>

#define PCM_SAMPLES 8192
#define MP3_BUFFER (PCM_SAMPLES * 5 / 4 + 7200)

static lame_global_flags *encoder = NULL;

JNIEXPORT void JNICALL Java_com_oblania_common_audio_LameMethodsAdapter_initEncoder(JNIEnv *env,
        jobject self, jint numChannels, jint sampleRate, jint bitRate, jint mode, jint quality) {
    if (encoder != NULL) {
        lame_close(encoder);
    }
    encoder = lame_init();
    lame_set_num_channels(encoder, numChannels);
    lame_set_in_samplerate(encoder, sampleRate);
    lame_set_brate(encoder, bitRate);
    lame_set_mode(encoder, (MPEG_mode) mode);
    lame_set_quality(encoder, quality);
    lame_init_params(encoder);
}

JNIEXPORT jint JNICALL Java_com_oblania_common_audio_LameMethodsAdapter_encodeFile(JNIEnv *env,
        jobject self, jstring source, jstring target) {
    if (encoder == NULL) {
        return -1;
    }
    const char *sourcePath = (*env)->GetStringUTFChars(env, source, NULL);
    const char *targetPath = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *in = fopen(sourcePath, "rb");
    FILE *out = in == NULL ? NULL : fopen(targetPath, "wb");
    int result = 0;
    if (in == NULL || out == NULL) {
        result = -2;
    } else {
        int channels = lame_get_num_channels(encoder);
        short pcm[PCM_SAMPLES];
        unsigned char mp3[MP3_BUFFER];
        size_t read;
        int written;
        while ((read = fread(pcm, sizeof(short), PCM_SAMPLES, in)) > 0) {
            for (size_t i = 0; i < read; i++) {
                pcm[i] = (short) ntohs((unsigned short) pcm[i]);
            }
            int frames = (int) read / channels;
            written = channels == 1
                    ? lame_encode_buffer(encoder, pcm, pcm, frames, mp3, MP3_BUFFER)
                    : lame_encode_buffer_interleaved(encoder, pcm, frames, mp3, MP3_BUFFER);
            if (written < 0) {
                result = written;
                break;
            }
            fwrite(mp3, 1, written, out);
        }
        written = lame_encode_flush(encoder, mp3, MP3_BUFFER);
        if (written > 0) {
            fwrite(mp3, 1, written, out);
        }
    }
    if (in != NULL) fclose(in);
    if (out != NULL) fclose(out);
    (*env)->ReleaseStringUTFChars(env, source, sourcePath);
    (*env)->ReleaseStringUTFChars(env, target, targetPath);
    return result;
}

JNIEXPORT void JNICALL Java_com_oblania_common_audio_LameMethodsAdapter_destroyEncoder(JNIEnv *env,
        jobject self) {
    if (encoder != NULL) {
        lame_close(encoder);
        encoder = NULL;
    }
}
