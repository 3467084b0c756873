/*
 * Builds the list of music choices: a no-music entry, then tracks bundled in the app's music asset
 * folder, then up to five files the user picked. The paths of those files are kept in private
 * shared preferences under keys "0" upward, oldest first, and display titles for asset tracks come
 * from their file names.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEntries {
    private static final String USER_MUSIC_PREFS = "userMusic";
    private static final String MUSIC_ASSET_DIR = "music";
    /**
     * Adding a sixth user file pushes out the oldest; this is also the number of preference keys
     * that are read.
     */
    private static final int MAX_USER_MUSIC = 5;

    /**
     * onlyExistingUserEntries drops stored paths whose file no longer exists.
     */
    public static List<AbsMusicEntry> getMusicEntries(Context context, boolean onlyExistingUserEntries) {
        List<AbsMusicEntry> result = new ArrayList<>();
        result.add(new MusicEmptyEntry(context.getString(AppResources.StringResources.music_none)));
        result.addAll(getAssetEntries(context.getAssets()));
        result.addAll(getUserMusicEntries(context, onlyExistingUserEntries));
        return result;
    }

    private static List<AbsMusicEntry> getAssetEntries(AssetManager assets) {
        return listAssetMusic(assets);
    }

    private static List<AbsMusicEntry> listAssetMusic(AssetManager assetsManager) {
        List<AbsMusicEntry> entries = new ArrayList<>();
        String[] musicFiles = null;
        try {
            musicFiles = assetsManager.list(MUSIC_ASSET_DIR);
        } catch (IOException e) {
            Log.e("MusicEntriesManager", "Error parsing assets music", e);
        }
        // A failed or empty listing yields no asset entries rather than an error.
        if (musicFiles != null && musicFiles.length > 0) {
            Arrays.sort(musicFiles); // list entries sorted by file name
            for (String musicFileName : musicFiles) {
                // Only names ending in lowercase .mp3 or .ogg qualify.
                if (musicFileName.endsWith(".mp3") || musicFileName.endsWith(".ogg")) {

                    String baseName = musicFileName.substring(0, musicFileName.lastIndexOf("."));
                    // The part before the first underscore is dropped and the rest becomes the
                    // title, so "01_happy_day.mp3" gives "Happy day"; names without an underscore
                    // are skipped.
                    String[] split = baseName.split("_", 2);
                    if (split.length == 2) {
                        String name = split[1];
                        name = name.replace("_", " ");
                        name = name.substring(0, 1).toUpperCase() + name.substring(1); // make first letter uppercase

                        entries.add(createAssetEntry(name, musicFileName, assetsManager));
                    }
                }
            }
        }
        return entries;
    }

    private static MusicAssetsEntry createAssetEntry(String name, String musicFileName, AssetManager assetsManager) {
        String assetPath = MUSIC_ASSET_DIR + "/" + musicFileName;
        return new MusicAssetsEntry(name, assetPath, assetsManager);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(USER_MUSIC_PREFS, Context.MODE_PRIVATE);
    }

    public static void addUserMusic(Context context, String path) {
        // Reading with onlyExisting set prunes paths to deleted files each time a new one is
        // added.
        List<String> paths = getUserMusicPaths(context, true);
        // Removing and then appending moves an already stored path to the newest slot instead of
        // storing it twice.
        paths.remove(path);

        paths.add(path);
        // The oldest path sits at index 0: with A..E stored, adding F drops A and leaves B..F.
        while(paths.size() > MAX_USER_MUSIC) {
            paths.remove(0);
        }
        savePaths(context, paths);
    }

    private static List<AbsMusicEntry> getUserMusicEntries(Context context, boolean onlyExisting) {
        List<AbsMusicEntry> entries = new ArrayList<>();

        List<String> paths = getUserMusicPaths(context, onlyExisting);
        for(String path : paths) {
            File file = new File(path);
            // Entries show the bare file name.
            entries.add(new MusicFileEntry(file.getName(), file));
        }

        return entries;
    }

    private static List<String> getUserMusicPaths(Context context, boolean onlyExisting) {
        List<String> paths = new ArrayList<>();

        for(int i = 0; i < MAX_USER_MUSIC; i++) {
            // Every key from "0" to "4" is read, so a missing key only skips that slot.
            String path = getPreferences(context).getString(String.valueOf(i), null);
            if(path != null && (!onlyExisting || new File(path).exists())) {
                paths.add(path);
            }
        }

        return paths;
    }

    private static void savePaths(Context context, List<String> paths) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // the old keys go first, so none above the new list's size keeps an old path
        editor.clear();
        for(int i = 0; i < paths.size(); i++) {
            editor.putString(String.valueOf(i), paths.get(i));
        }
        // commit writes synchronously, so a read that follows sees the new list.
        editor.commit();
    }
}
