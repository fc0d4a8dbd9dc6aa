/*
 * Converts a raw PCM file to MP3 through the native encoder in LameMethodsAdapter, using the
 * channel count, sample rate, bit rate, mode and quality fixed at construction.
 */
package com.oblania.common.audio;

import android.util.Log;

public class AudioConverter {

    private static final String LOG_TAG = "AudioConverter";

    private LameMethodsAdapter adapter = new LameMethodsAdapter();

    private int mNumChannels;
    private int mSampleRate;
    private int mBitRate;
    private int mMode;
    private int mQuality;

    public AudioConverter(int numChannels, int sampleRate, int bitRate, int mode, int quality) {
        mNumChannels = numChannels;
        mSampleRate = sampleRate;
        mBitRate = bitRate;
        mMode = mode;
        mQuality = quality;
    }

    public void convertRawPcmToMp3(String sourcePath, String targetPath) {
        // Each call creates the encoder, encodes the file, then destroys the encoder; the result
        // code is only logged, not returned.
        adapter.initEncoder(mNumChannels, mSampleRate, mBitRate, mMode, mQuality);
        int result = adapter.encodeFile(sourcePath, targetPath);
        Log.i(LOG_TAG, "encoding result:" + Integer.toString(result));
        adapter.destroyEncoder();
    }
}
