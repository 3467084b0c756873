/*
 * Plays looping background music through one static MediaPlayer shared by every caller. play
 * creates the player lazily, pause keeps it for a later resume, and releasePlayer frees it so that
 * the next play builds a fresh one.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class MusicManager {

    private static MediaPlayer mediaPlayer;

    public static void play(Context context) {
        if (mediaPlayer == null) {
            // If create fails it returns null, which is logged below; the next play call tries
            // again.
            mediaPlayer = MediaPlayer.create(context, AppResources.RawResources.backgroundMusic);
        }
        if(mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } else {
            Log.d("MusicManager","Player not created");
        }
    }

    public static void releasePlayer() {
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    public static void pause() {
        if(mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

}
