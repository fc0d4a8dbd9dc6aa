/*
 * Captures 16-bit mono microphone audio at 8000 Hz into a raw .pcm file in a RadioDigital folder
 * under the public Downloads directory. startRecording picks a timestamped file and plays a short
 * prompt sound. A Timer waits out the sound's duration, then a background thread starts the
 * AudioRecord and a writer thread. The writer copies samples while the volatile mIsRecording flag
 * is set. stopRecording clears that flag, joins the writer unless called from it, then stops and
 * releases the recorder.
 */
package com.oblania.common.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.oblania.common.R;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SpeechRecorder {
    /**
     * With 16-bit mono samples, one second of audio is 8000 shorts, or 16000 bytes in the output
     * file.
     */
    public static final int SAMPLE_RATE = 8000;

    // Lame Constants
    public static final int BITRATE = 32;
    public static final int QUALITY = 2;
    public static final int NUM_CHANNELS = 1;
    public static final int MODE = 1; // 0 for stereo, 1 for joint stereo
    private static final String LOG_TAG = "SpeechRecorder";
    private File mOutputFile = null;
    private AudioRecord mRecorder = null;
    /**
     * Holds the background thread started last: first the one that runs record, then the writer
     * thread that startBufferedWrite stores in its place; stopRecording joins whichever is stored.
     */
    private volatile Thread mRecordingThread = null;
    private volatile boolean mIsRecording;
    private short[] mBuffer;
    private String mIdentity;
    private Context mContext;

    public SpeechRecorder(Context context, String recorderIdentity) {
        mContext = context;
        mIdentity = recorderIdentity;

        /*
         * NOTE: This must be called before using the library. Can be called
         * multiple times.
         */
        LameMethodsAdapter.initLibrary();
        mIsRecording = false;

        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
    }

    @SuppressLint("SimpleDateFormat")
    private void createNextFilename() throws InterruptedIOException {
        // A storage failure comes out of startRecording as an InterruptedIOException, thrown
        // before mIsRecording is set, so a later call can try again.
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            Log.e(LOG_TAG, "not mounted storage");
            mOutputFile = null;
            throw new InterruptedIOException("not mounted storage");
        }
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "RadioDigital");

        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.i(LOG_TAG, "failed to create directory");
            throw new InterruptedIOException("failed to create directory");
        } else {
            // Names take the form <identity>RecordingyyyyMMdd_HHmmss.pcm; two starts in the same
            // second get the same name, and the second writer's FileOutputStream overwrites the
            // first file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date());
            mOutputFile = new File(mediaStorageDir.getPath() + File.separator
                    + mIdentity + "Recording" + timeStamp + ".pcm");
        }
    }

    /**
     * Returns the path at once; the file is only opened by the writer thread after the prompt
     * sound ends, so it may not exist yet when this returns.
     */
    public String startRecording() throws InterruptedIOException {
        if (mIsRecording) {
            throw new InterruptedIOException("Tried to record while recording");
        }
        createNextFilename();
        mIsRecording = true;
        playRecordSoundAndRecord();
        return mOutputFile.getPath();
    }

    private void playRecordSoundAndRecord() {
        int buffSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        mBuffer = new short[buffSize];
        mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                buffSize);
        // The Timer fires after mp.getDuration() milliseconds, then releases the player and
        // cancels itself so its own thread ends.
        final MediaPlayer mp = MediaPlayer.create(mContext, R.raw.prip);
        mp.start();
        final Timer timer = new Timer();
        // start recording once the record sound has finished playing
        timer.schedule(new TimerTask() {
            public void run() {
                mp.release();
                timer.cancel();
                // If stopRecording ran while the prompt was playing, it set mRecorder to null, and
                // then no recording thread is started.
                if (mRecorder != null) {
                    mRecordingThread = new Thread(new Runnable() {
                        public void run() {
                            record();
                        }
                    }, "AudioRecorder Thread");
                    mRecordingThread.start();
                }
            }
        }, mp.getDuration());
    }

    /**
     * If capture cannot start, stopRecording clears the flag and releases the recorder. record
     * still calls startBufferedWrite, but the writer loop then never runs, so only an empty file
     * is created.
     */
    private void startAudioRecord() {
        try {
            mRecorder.startRecording();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                stopRecording();
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void record() {
        mIsRecording = true;
        startAudioRecord();
        startBufferedWrite(this.mOutputFile);
    }

    /**
     * The flag is cleared first so the writer leaves its loop, and join waits for that thread
     * before the recorder is stopped. The currentThread check keeps the writer from joining itself
     * when it calls this after an error.
     */
    public void stopRecording() throws RuntimeException {
        mIsRecording = false;
        Thread writer = mRecordingThread;
        if (writer != null && writer != Thread.currentThread()) {
            try {
                writer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
        }

        mRecorder = null;
        mRecordingThread = null;
    }

    private void startBufferedWrite(final File file) {
        mRecordingThread = new Thread(new Runnable() {
            public void run() {
                try {
                    bufferedWrite(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        stopRecording();
                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    }
                }
            }


            private void bufferedWrite(File file) {
                DataOutputStream output = null;
                System.out.println("write to " + file.getName());
                try {
                    output = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(file)));
                    // read blocks until samples arrive. ERROR_INVALID_OPERATION and any other
                    // negative result write nothing, because the for loop does not run. writeShort
                    // writes each sample high byte first.
                    while (mIsRecording) {
                        int readSize = mRecorder.read(mBuffer, 0,
                                mBuffer.length);
                        if (readSize != AudioRecord.ERROR_INVALID_OPERATION) {
                            for (int i = 0; i < readSize; i++) {
                                output.writeShort(mBuffer[i]);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // close is tried even if flush fails; I/O errors here are only printed, never
                    // rethrown.
                    if (output != null) {
                        try {
                            output.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        mRecordingThread.start();
    }

    public boolean getIsRecording() {
        return mIsRecording;
    }
}
