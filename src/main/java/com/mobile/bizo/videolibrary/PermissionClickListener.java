/*
 * Click handler for the browse button: it gives the activity two runnables, one opening the audio
 * chooser and one showing a permission-needed snackbar, and the activity's permission request
 * decides which runs. Both runnables read its fields.
 */
package com.mobile.bizo.videolibrary;

import android.view.View;

import com.mobile.bizo.common.AppLibraryActivity;

class PermissionClickListener implements View.OnClickListener {
    final MusicListManager musicListManager;
    final AppLibraryActivity activity;
    final int requestCode;

    PermissionClickListener(MusicListManager musicListManager, AppLibraryActivity activity, int requestCode) {
        this.musicListManager = musicListManager;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(View view) {
        activity.requestWriteExternalPermissionOrRun(
                new OpenChooserRunnable(this),
                new ShowPermissionSnackbarRunnable(this));
    }
}
