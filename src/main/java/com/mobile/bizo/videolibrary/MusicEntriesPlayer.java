/*
 * Wraps one MediaPlayer to preview music entries from the app's assets or from files, optionally
 * looping and starting from an offset. startPlayback resets the player, loads the source and
 * prepares it synchronously, then applies looping and the start position. The prepared flag
 * records that this worked; every other call is skipped while it is false, and an
 * IllegalStateException from the player is caught and logged. release frees the player, and no
 * method creates a new one.
 */
package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class MusicEntriesPlayer {
    private MediaPlayer player;
    /**
     * True only after a successful prepare; it guards calls that MediaPlayer rejects in its idle
     * or error state.
     */
    private boolean prepared;

    public MusicEntriesPlayer() {
        this.player = new MediaPlayer();
    }

    /**
     * Plays once from the start.
     */
    public boolean play(AbsMusicEntry entry) throws IOException {
        return playLoopedFrom(entry, false, 0);
    }

    public boolean isPlaying() {
        if(prepared) {
            try {
                return player.isPlaying();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "isPlaying() has failed with exception: ", e);
            }
        }

        return false;
    }

    /**
     * Milliseconds, or -1 when the player is not prepared or refuses the call.
     */
    public int getDuration() {
        if(prepared) {
            try {
                return player.getDuration();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }

        return -1;
    }

    /**
     * Looping playback wraps the offset, so with a 30000 ms track 75000 becomes 15000. Math.max
     * keeps the divisor at least 1 when the duration is 0 or -1.
     */
    public void seekTo(long position) {
        if(prepared) {
            try {
                boolean looping = player.isLooping();
                if (!looping) {
                    player.seekTo((int)position);
                }
                else {
                    int duration = Math.max(1, player.getDuration());
                    player.seekTo((int)(position % duration));
                }
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }
    }

    /**
     * Milliseconds, or -1 when the player is not prepared or refuses the call.
     */
    public int getPosition() {
        if(prepared) {
            try {
                return player.getCurrentPosition();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "seek() has failed with exception: ", e);
            }
        }

        return -1;
    }

    public void pause() {
        if(prepared) {
            try {
                player.pause();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "pause() has failed with exception: ", e);
            }
        }
    }

    public void resume() {
        if(prepared) {
            try {
                player.start();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "resume() has failed with exception: ", e);
            }
        }
    }

    public void stop() {
        if(prepared) {
            try {
                player.stop();
            }
            catch (IllegalStateException e) {
                Log.w("MusicEntriesPlayer", "stop() has failed with exception: ", e);
            }
        }
    }

    public void release() {
        player.release();
        prepared = false;
    }

    public boolean playLoopedFrom(AbsMusicEntry entry, boolean looping, long from) throws IOException {
        return startPlayback(entry, looping, from, true);
    }

    public boolean startPlayback(AbsMusicEntry entry, boolean looping, long from, boolean autoStart) throws IOException {
        try {
            // reset puts the player back in the idle state, so a new source can be set even while
            // another one is playing.
            player.reset();
            if(entry instanceof MusicAssetsEntry) {
                // the player keeps its own copy of the descriptor, so the opened file is closed once it is set
                try (AssetFileDescriptor descriptor = ((MusicAssetsEntry) entry).openFd()) {
                    // Asset tracks sit inside the app package, so the offset and length select
                    // their bytes within the shared file descriptor.
                    player.setDataSource(descriptor.createInputStream().getFD(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            else {
                try (FileInputStream stream = entry.openStream()) {
                    player.setDataSource(stream.getFD());
                }
            }
            // Prepares synchronously, so the method returns only once the source is ready or has
            // failed.
            player.prepare();
            prepared = true;

            player.setLooping(looping);
            // Runs after prepared is set, because seekTo does nothing without it.
            seekTo(from);
            if(autoStart) player.start();
            return true;
        } catch (IllegalStateException e) {
            Log.w("MusicEntriesPlayer", "start() has failed with exception: ", e);
            prepared = false;
            return false;
        }
    }
}
