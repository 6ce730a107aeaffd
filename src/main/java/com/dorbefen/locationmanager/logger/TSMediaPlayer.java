package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.config.TSConfig;

/** Plays the app's raw sounds by name while logger.debug is on. */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() { return instance; }

    /** Nothing happens when debug is off or the app has no raw sound of that name. */
    public void debug(Context context, String soundId) {
        if (!TSConfig.getInstance(context).logger().debug) return;
        // 0 means the app has no raw resource of that name.
        int id = context.getResources().getIdentifier(soundId, "raw", context.getPackageName());
        if (id == 0) return;
        // create returns null when the sound cannot be prepared.
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player == null) return;
        // Each call owns its player and releases it when playback completes.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
