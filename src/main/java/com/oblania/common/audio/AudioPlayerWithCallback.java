/*
 * Plays a sound resource or a URI with MediaPlayer and runs a callback once the clip's duration
 * has passed, then releases the player. The timing comes from a shared scheduler rather than a
 * completion listener. A null path, a URI that yields no player, or a duration of zero or less
 * runs the callback at once on the caller's thread.
 */
package com.oblania.common.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioPlayerWithCallback {

    /**
     * Shared by all instances and backed by one thread, so end callbacks run on that worker
     * thread, not the UI thread.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

    private Context mContext;

    public AudioPlayerWithCallback(Context context){
        mContext = context;
    }

    public void play(int resid, final Runnable callback) {
        final MediaPlayer player = MediaPlayer.create(mContext, resid);

        playWithFinishCallback(player, callback);
    }

    public void play(String audioPath, final Runnable callback) {
        if (audioPath != null) {
            final MediaPlayer player = MediaPlayer.create(mContext, Uri.parse(audioPath));

            if (player == null) {
                callback.run();
            }
            else{
                playWithFinishCallback(player, callback);
            }
        }
        else{
            callback.run();
        }

    }


    private void playWithFinishCallback(final MediaPlayer player, final Runnable callback) {

        Runnable onEndPlaying = new Runnable() {
            @Override
            public void run() {
                callback.run();
                player.release();
            }
        };

        int durationMs = player.getDuration();


        if(durationMs <= 0){
            callback.run();
            player.release();
        }
        else {
            worker.schedule(onEndPlaying, durationMs, TimeUnit.MILLISECONDS);
            player.start();
        }

    }
}
