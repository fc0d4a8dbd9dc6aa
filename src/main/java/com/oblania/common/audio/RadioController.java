/*
 * Does the work for each state of a RadioStateMachine it observes: recording speech, stopping and
 * encoding it to MP3 on a background thread, sending it through an AudioBroadcaster, playing
 * queued audio and beeping. operateRadio passes triggers to the machine, and update reacts to each
 * new state. Steps that finish on their own fire the next trigger, such as END_ENCODING, END_SEND,
 * END_PLAY or END_BEEP, so the machine and the controller drive each other. mFilePath links the
 * recording, encoding and sending steps, and prepareForUpload must run before a send so that the
 * broadcaster and listener are set.
 */
package com.oblania.common.audio;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblania.common.R;
import com.oblania.common.audio.RadioStateMachine.RadioState;
import com.oblania.common.audio.RadioStateMachine.Trigger;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class RadioController implements Observer {

    /**
     * Encoder settings passed to AudioConverter in encodeAudio: one channel, sample rate 8000, bit
     * rate 32, mode 1, quality 2.
     */
    public final static int BITRATE = 32;
    public final static int NUM_CHANNELS = 1;
    public final static int SAMPLE_RATE = 8000;
    public final static int MODE = 1;
    public final static int QUALITY = 2;
    private static final String TAG = "RadioController";
    private RadioStateMachine mStateMachine;
    private SpeechRecorder mRecorder;
    private AudioPlayerWithCallback mPlayer;
    /**
     * Path of the raw recording returned by startRecording; the MP3 path is derived from it, and
     * it stays null until a recording starts.
     */
    private String mFilePath;
    private Queue<String> mPlayQueue;
    private UploadListener mListener;
    private AudioBroadcaster mAudioBroadcaster;

    public RadioController(RadioStateMachine stateMachine,
                           SpeechRecorder recorder,
                           AudioPlayerWithCallback player,
                           Queue<String> playQueue
    ) {
        mStateMachine = stateMachine;
        mRecorder = recorder;
        mPlayer = player;
        mPlayQueue = playQueue;
        eraseDownloadedAudio();
    }


    /**
     * For a path ending /rec/a.pcm this returns a.mp3; before any recording, mFilePath is null and
     * the resulting NullPointerException becomes an IllegalStateException.
     */
    public String getFilename() throws IllegalStateException {
        try {
            String[] splitFilename = getEncodedFilePath().split("/");
            return splitFilename[splitFilename.length - 1];
        } catch (NullPointerException e) {
            throw new IllegalStateException("filename not yet stored");
        }

    }

    private String getEncodedFilePath() {

        // Every occurrence of pcm in the path is replaced, not only the extension: /pcm/a.pcm
        // becomes /mp3/a.mp3.
        return mFilePath.replace("pcm", "mp3");

    }

    // there must be a better way to clean up the cache
    private void eraseDownloadedAudio() {
        // Deletes the entries directly inside RadioDigital-down in the public Downloads folder;
        // non-empty subfolders remain.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "RadioDigital-down");

        if (mediaStorageDir.isDirectory()) {

            String[] children = mediaStorageDir.list();
            for (int i = 0; i < children.length; i++) {
                new File(mediaStorageDir, children[i]).delete();
            }
        }

    }

    public void operateRadio(Trigger triggerType) {
        mStateMachine.triggerTransition(triggerType);
    }

    @Override
    public void update(Observable observable, Object state) {

        RadioState radioState = (RadioState) state;

        switch (radioState) {

            case IDLE:
                // In IDLE, waiting audio starts playing, and a recording that is still running is
                // stopped.
                if (!mPlayQueue.isEmpty()) {
                    mStateMachine.triggerTransition(Trigger.PLAY);
                }
                if (mRecorder.getIsRecording()) {
                    try {
                        mRecorder.stopRecording();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case RECORDING:
                try {
                    // Any failure to start recording cancels back through CANCEL_RECORD.
                    mFilePath = mRecorder.startRecording();
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                    mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
                } catch (Exception e) {
                    e.printStackTrace();
                    mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
                }
                break;

            case ENCODING:
                try {
                    // The recording is stopped before encoding; a failure to stop is only logged,
                    // and encoding still runs.
                    mRecorder.stopRecording();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                encodeAudio();
                break;

            // Both playing states take the next queued item, and mEndPlaying fires END_PLAY when
            // it ends.
            case PLAYING_AND_SENDING:
                playNext();
                break;

            case PLAYING:
                playNext();
                break;

            case SENDING:
                // A NullPointerException here means prepareForUpload was not called; sendAudio has
                // already fired END_SEND in its finally block.
                try {
                    sendAudio();
                } catch (NullPointerException e) {
                    Log.e(TAG, "send audio without preparing");
                }
                // Any queued audio is played after the send.
                if (!mPlayQueue.isEmpty()) {
                    mStateMachine.triggerTransition(Trigger.PLAY);
                }
                break;

            case BEEPING:
                beep();
                break;
        }
    }

    private void beep() {
        // END_BEEP fires on the player's worker thread once the clip's duration has passed.
        mPlayer.play(R.raw.pip_pip, new Runnable() {
            @Override
            public void run() {
                mStateMachine.triggerTransition(Trigger.END_BEEP);
            }
        });
    }

    private Runnable mEndPlaying = new Runnable() {
        @Override
        public void run() {
            mStateMachine.triggerTransition(Trigger.END_PLAY);
        }
    };

    private void playNext() {
        try {
            // poll returns null on an empty queue instead of throwing, and play treats null as
            // nothing to play, so it runs mEndPlaying at once.
            final String audioPath = mPlayQueue.poll();
            mPlayer.play(audioPath, mEndPlaying);

        } catch (NoSuchElementException e) {
            mEndPlaying.run();
            e.printStackTrace();
        }
    }

    private void encodeAudio() {
        File outputFile = new File(mFilePath);

        // A missing or empty recording has length 0, so it is cancelled and the listener is told;
        // mListener is null until prepareForUpload runs, and that exception is caught.
        if (outputFile.length() < 1) {
            mStateMachine.triggerTransition(Trigger.CANCEL_RECORD);
            try {
                //inform caller about record cancelled
                mListener.notifyError();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }


        // Encoding runs on a new thread, and END_ENCODING fires from that thread whatever the
        // native result code was.
        Runnable encodeRunnable = new Runnable() {
            @Override
            public void run() {

                AudioConverter encoder = new AudioConverter(
                        NUM_CHANNELS, SAMPLE_RATE, BITRATE, MODE, QUALITY);

                encoder.convertRawPcmToMp3(mFilePath, getEncodedFilePath());

                mStateMachine.triggerTransition(Trigger.END_ENCODING);
            }
        };
        Thread encodeThread = new Thread(encodeRunnable);
        encodeThread.start();

    }

    /**
     * Subclasses override onSuccess and onError; the notify methods post to the main looper, so
     * those methods run on the UI thread whichever thread notifies.
     */
    public static class UploadListener {
        final Handler handler = new Handler(Looper.getMainLooper());

        private void notifyStatus(final boolean status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status) {
                        onSuccess();
                    } else {
                        onError();
                    }
                }
            });
        }

        public void onError() {
        }

        public void onSuccess() {
        }

        final public void notifyError() {
            notifyStatus(false);
        }

        final public void notifySuccess() {
            notifyStatus(true);
        }
    }

    /**
     * Must be called before the SENDING state; encodeAudio also uses listener to report an empty
     * recording.
     */
    public void prepareForUpload(AudioBroadcaster broadcaster,
                                 UploadListener listener) {
        mAudioBroadcaster = broadcaster;
        mListener = listener;

    }

    private void sendAudio() {
        File selectedAudio = new File(getEncodedFilePath());

        try {
            mAudioBroadcaster.broadcastAudio(selectedAudio);
            // Success is reported only when broadcastAudio returns without an exception.
            mListener.notifySuccess();
        } catch (IOException e) {
            mListener.notifyError();
            return;
        }
        finally {
            // END_SEND fires after a success, an IOException or any other exception, so the
            // machine receives it in each case.
            mStateMachine.triggerTransition(Trigger.END_SEND);
        }
    }
}
