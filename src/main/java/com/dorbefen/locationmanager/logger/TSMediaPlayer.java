/*
 * Plays a sound from the app's raw resources, found by name at run time, through one shared
 * instance. Each call makes its own MediaPlayer, which frees itself when playback ends.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sound of a given name, for debugging.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        // getIdentifier gives 0 when no raw resource has this name, so an unknown name plays
        // nothing.
        if (id == 0) {
            return;
        }
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player != null) {
            // Releasing in the completion listener means no caller has to keep the player to free
            // it.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
