/*
 * Runs the music picker dialog, a single-choice list of MusicEntries. Tapping a row previews it in
 * a player shared by all instances, confirming hands the chosen track to a listener as a
 * MusicFileEntry, and the browse button opens the system audio chooser. A track picked there comes
 * back through onActivityResult, where it is resolved to a file path or copied into the public
 * Downloads folder, stored as user music and selected in a rebuilt list. buildDialog must run
 * before setupDialog and refreshAdapter, and setupDialog needs the dialog to be shown already,
 * because its buttons only exist after that.
 */
package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicListManager {
    protected static final String LOG_TAG = "MusicListManager";

    /**
     * Static, so one preview player serves every manager; it is created on the first preview tap
     * and dropped only by releasePlayer.
     */
    protected static MusicEntriesPlayer sharedPlayer;

    /**
     * The latest dialog from buildDialog; ShowPermissionSnackbarRunnable also reads it to anchor
     * its snackbar.
     */
    protected AlertDialog dialog;

    protected ListAdapter createAdapter(Context context) {
        // Hides stored user files that no longer exist.
        return new MusicListAdapter(context, android.R.layout.simple_list_item_single_choice, MusicEntries.getMusicEntries(context, true));
    }

    /**
     * Bundled tracks are copied here on confirm, because listeners take a file entry.
     */
    protected File getCopiedMusicDir(Context context) {
        return new File(StorageDirs.getStorageDir(context), "copiedAssetsMusic");
    }

    public void releasePlayer() {
        if(sharedPlayer != null) {
            sharedPlayer.release();
            sharedPlayer = null;
        }
    }

    public void stopPlayer() {
        if(sharedPlayer != null)
            sharedPlayer.stop();
    }

    public AlertDialog createDialog(final Context context, final OptionsDialog optionsDialog) {
        // create music choice dialog
        return buildDialog(context, new MusicListManager.MusicSelectionListener() {
            @Override
            public void onMusicSelected(MusicListManager manager, MusicFileEntry selected) {
                // With a null optionsDialog, both callbacks do nothing.
                if (optionsDialog == null) return;
                optionsDialog.setMusic(selected);
            }

            @Override
            public void onSelectionFinished(MusicListManager manager) {
                if (optionsDialog == null) return;
                optionsDialog.onMusicSelectionFinished(true);
            }
        });
    }

    public AlertDialog buildDialog(final Context context, final MusicSelectionListener listener) {
        ListAdapter adapter = createAdapter(context);

        dialog = new AlertDialog.Builder(context)
        .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                AlertDialog alertDialog = (AlertDialog)d;
                ListView listView = alertDialog.getListView();
                int position = listView.getCheckedItemPosition();
                AbsMusicEntry entry = (AbsMusicEntry) listView.getItemAtPosition(position);

                // A preview runs on every tap; the no-music row stops the preview instead.
                if (entry instanceof MusicEmptyEntry) {
                    if (sharedPlayer != null) sharedPlayer.stop();
                } else {
                    boolean playResult = false;
                    try {
                        // Created lazily, so a tap after releasePlayer builds a fresh player.
                        if(sharedPlayer == null) sharedPlayer = new MusicEntriesPlayer();
                        playResult = sharedPlayer.play(entry);
                    } catch(IOException e) {
                        Log.e(LOG_TAG, "music play has failed with exception: ", e);
                    }

                    if (!playResult) {
                        Toast.makeText(context, AppResources.StringResources.music_play_failed, Toast.LENGTH_SHORT).show();
                    }

                    // Records whether the preview worked, whether it failed through a state error
                    // or an IOException.
                    entry.setPlayable(playResult);
                }
            }
        }).setPositiveButton(AppResources.StringResources.music_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                AlertDialog alertDialog = (AlertDialog)d;
                ListView listView = alertDialog.getListView();
                int position = -1;
                AbsMusicEntry selected = null;
                // Guards against a checked position that no longer fits the adapter; selected then
                // stays null and is reported as no music.
                try {
                    position = listView.getCheckedItemPosition();
                    selected = (AbsMusicEntry) listView.getItemAtPosition(position);
                } catch(IndexOutOfBoundsException e) {
                    Log.e(LOG_TAG, "music entry position out of bounds", e);
                }
                if (selected instanceof MusicFileEntry) {
                    MusicFileEntry fileEntry = (MusicFileEntry)selected;
                    if(listener != null) listener.onMusicSelected(MusicListManager.this, fileEntry);
                    // Files not yet checked are probed with FFmpeg; the notice appears only when
                    // the probe succeeds and reports an incompatible format, and the track has
                    // already been passed on either way.
                    if(!selected.isChecked()) {
                        FFmpegManager.FFmpegOperation operation = FFmpegManager.getMediaInfo(context, fileEntry.getFile().getAbsolutePath());
                        if(operation.getResult() == FFmpegManager.FFmpegResult.SUCCESS && !((FFmpegManager.FFmpegInfo) operation.getData()).compatible) {
                            Toast.makeText(context, AppResources.StringResources.music_prepare_info, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (selected instanceof MusicAssetsEntry) {
                    try {
                        // Bundled tracks are copied to a file first; a failed copy reports null,
                        // the same as no music.
                        if(listener != null) listener.onMusicSelected(MusicListManager.this, ((MusicAssetsEntry) selected).copyTo(getCopiedMusicDir(context)));
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "Copying music from assets has failed with exception: ", e);
                        if(listener != null) listener.onMusicSelected(MusicListManager.this, null);
                    }
                }
                else {
                    if(listener != null) listener.onMusicSelected(MusicListManager.this, null);
                }
                // Runs after every confirm, once onMusicSelected has been called.
                if(listener != null) listener.onSelectionFinished(MusicListManager.this);
            }
        })
        .setNegativeButton(AppResources.StringResources.music_browse, null)
        .create();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Dismissing stops the preview but keeps the player for the next dialog.
                if(sharedPlayer != null) {
                    sharedPlayer.stop();
                }
            }
        });

        // The dialog window hides the status bar while it is shown.
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    public void setupDialog(AppLibraryActivity activity, int requestCode) {
        // negative button opens the audio chooser
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Replacing the button's own click listener keeps the dialog open when browse is tapped,
        // because AlertDialog only dismisses through the listener it installed.
        negative.setOnClickListener(new PermissionClickListener(this, activity, requestCode));

        // black background with white dividers
        ListView lv = dialog.getListView();
        lv.setDivider(new ColorDrawable(Color.WHITE));
        // One dp dividers, never thinner than 1 px.
        lv.setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, activity.getResources().getDisplayMetrics())));
        lv.setBackgroundColor(Color.BLACK);
    }

    public void refreshAdapter(Context context, boolean selectLastPosition) {
        if(dialog != null) {
            // Reloads the entries from storage, so a newly added user track appears.
            ListAdapter newAdapter = createAdapter(context);

            ListView listView = dialog.getListView();
            listView.setAdapter(newAdapter);

            if(selectLastPosition) {
                // New user tracks go at the end, so the last row is the one just added.
                int position = newAdapter.getCount() - 1;
                listView.setItemChecked(position, true);
                listView.setSelection(position);
                View view = newAdapter.getView(position, null, null);
                // Acts like a tap, so the single-choice listener runs and previews the new track;
                // getView with null arguments builds a throwaway row just for this call.
                listView.performItemClick(view, position, listView.getItemIdAtPosition(position));
            }
        }
    }

    public void onActivityResult(Context context, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            String path = null;

            try {
                // FileHelper may throw or return null for URIs it cannot map; either way the
                // content is copied instead.
                path = FileHelper.getPathFromUri(context, uri);
            } catch(Exception e) {
                Log.e(LOG_TAG, "Failed to get chosen music path, copying instead");
            }

            if(path == null) {
                File file = null;
                // The copy goes to the public Downloads folder, named after the URI's last path
                // segment with any directory parts stripped.
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                downloadDir.mkdirs();
                if(uri != null) {
                    File candidate = new File(downloadDir, new File(uri.getLastPathSegment()).getName());
                    // Canonical paths resolve names such as .. before the check, so only a file
                    // inside Downloads is used; otherwise file stays null and the copy attempt
                    // ends in the error branch.
                    if(isInsideDir(downloadDir, candidate)) file = candidate;
                }
                try {
                    copyStream(context, uri, file);

                    path = file.getAbsolutePath();
                } catch(Exception e) {
                    // A partly written copy is deleted, so it is never listed later.
                    if(file != null) file.delete();
                    Log.e(LOG_TAG, "music copying has failed", e);
                    Toast.makeText(context, AppResources.StringResources.music_copy_failed, Toast.LENGTH_LONG).show();
                }
            }

            if(path != null) {
                // Only a resolved or copied path is stored, then selected and previewed.
                MusicEntries.addUserMusic(context, path);
                refreshAdapter(context, true);
            }
        }
    }

    private boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The separator is appended so that a sibling folder such as Download2 does not pass
            // as being inside Download.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    protected void copyStream(Context context, Uri uri, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // 10 KB buffer; read returns -1 at the end of the stream, which ends the loop.
            byte[] buf = new byte[10240];
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);

            int read = 0;
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
        } finally {
            // Either stream may still be null if opening failed; close errors are ignored, so the
            // first exception propagates.
            try {
                in.close();
            } catch (Exception e2) {
            }
            try {
                out.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * onMusicSelected receives null when no music, or a copy that failed, was confirmed;
     * onSelectionFinished follows each confirm.
     */
    public interface MusicSelectionListener {
        void onMusicSelected(MusicListManager manager, MusicFileEntry selected);
        void onSelectionFinished(MusicListManager manager);
    }
}
