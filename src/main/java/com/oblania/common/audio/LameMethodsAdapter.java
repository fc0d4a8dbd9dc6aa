/*
 * Native MP3 encoder entry points; initLibrary must load mp3lame before any of them runs.
 */
package com.oblania.common.audio;

public class LameMethodsAdapter {

    public native void initEncoder(int numChannels, int sampleRate, int bitRate, int mode, int quality);

    public native int encodeFile(String source, String target);

    public native void destroyEncoder();

    static void initLibrary() {
        System.loadLibrary("mp3lame");
    }

}
