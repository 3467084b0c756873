/*
 * Opens the system chooser for any audio content; the pick returns to the listener's activity
 * under the listener's request code.
 */
package com.mobile.bizo.videolibrary;

import android.content.Intent;

class OpenChooserRunnable implements Runnable {
    final PermissionClickListener listener;

    OpenChooserRunnable(PermissionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Intent intent = new Intent();
        intent.setType("audio/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent target = Intent.createChooser(intent, listener.activity.getString(AppResources.StringResources.music_chooser_title));
        listener.activity.startActivityForResult(target, listener.requestCode);
    }
}
