/*
 * Shows the write-permission-needed snackbar anchored to the decor view of the manager's dialog,
 * which must already be built.
 */
package com.mobile.bizo.videolibrary;

import com.mobile.bizo.common.AppLibraryActivity;

class ShowPermissionSnackbarRunnable implements Runnable {
    final PermissionClickListener listener;

    ShowPermissionSnackbarRunnable(PermissionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        AppLibraryActivity activity = listener.activity;
        activity.showWriteExternalPermissionNeededSnackbar(activity.getString(AppResources.StringResources.write_permission_needed), listener.musicListManager.dialog.getWindow().getDecorView());
    }
}
