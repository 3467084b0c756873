/*
 * Shows the save options and writes each change into the shared OptionsData. onCreate inflates the
 * layout, sizes the window and wires the clicks: HD either toggles or asks for pro, filter and
 * music hand off to the listener, and movie audio toggles. The filter and music choices come back
 * through setFilter and setMusic. refresh redraws every control from OptionsData after each
 * change. hdUnlocked is read from UsageStore once in the constructor and afterwards changes only
 * through setHdUnlocked.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;

import java.io.Serializable;

/**
 * Save options shown before saving: HD, filter, music and movie audio. The choices are written
 * straight into the OptionsData the dialog was given.
 */
public class OptionsDialog extends Dialog {
	protected OptionsListener listener;
	protected OptionsData optionsData;
	protected boolean hdUnlocked;

	protected CheckedTextView hdCheck;
	protected Button filterButton;
	protected Button musicButton;
	protected CheckedTextView movieAudioCheck;

	public OptionsDialog(Context context, OptionsListener listener, OptionsData optionsData) {
		super(context);
		this.listener = listener;
		this.optionsData = optionsData;
		// This is a snapshot, so later unlocks reach the dialog only through setHdUnlocked.
		this.hdUnlocked = UsageStore.isHdAdUnlocked(context);
	}

	/**
	 * The dialog height as a fraction of the screen width, capped at the screen height.
	 */
	protected float getDialogHeightFactor(boolean visibleFiltersList) {
		return visibleFiltersList ? 1.2f : 0.42f;
	}

	protected int getLayoutResId() {
		return R.layout.options_dialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayoutResId());

		// With NONE as the only filter there is nothing to choose, so the filter row is hidden.
		boolean filtersVisible = FFmpegManager.Filter.values().length > 1;
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// For example, on a 1080x1920 screen with filters visible the height is min(1920, 1.2 *
		// 1080) = 1296 px. Without filters it is 0.42 * 1080, i.e. 453 px.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				Math.min(metrics.heightPixels, (int) (getDialogHeightFactor(filtersVisible) * metrics.widthPixels)));

		hdCheck = (CheckedTextView) findViewById(R.id.options_hd);
		hdCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while a purchase is running, so a second purchase request
				// cannot start.
				if (listener.isPurchaseFlowInProgress()) {
					return;
				}
				if (isHdAvailable()) {
					optionsData.hdEnabled = !optionsData.hdEnabled;
					refresh();
				} else {
					// HD is switched on once the purchase completes (see onProStatusChanged).
					optionsData.enableHDWhenProPurchased = true;
					listener.onProFeatureRequested();
				}
			}
		});
		filterButton = (Button) findViewById(R.id.options_filter);
		filterButton.setVisibility(filtersVisible ? View.VISIBLE : View.GONE);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFilterChooserRequested();
			}
		});
		musicButton = (Button) findViewById(R.id.options_music);
		musicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onMusicChooserRequested();
			}
		});
		movieAudioCheck = (CheckedTextView) findViewById(R.id.options_movie_audio);
		movieAudioCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				optionsData.includeMovieAudio = !optionsData.includeMovieAudio;
				refresh();
			}
		});
		findViewById(R.id.options_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save calls dismiss() and Cancel calls cancel(). Only cancel fires a cancel
				// listener, which lets callers tell the two apart.
				dismiss();
				listener.onSaveRequested();
			}
		});
		findViewById(R.id.options_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		refresh();
	}

	protected boolean isHdAvailable() {
		return hdUnlocked || UsageStore.isFullVersion(getContext());
	}

	/**
	 * Shows the current options. Does nothing until onCreate has bound the views.
	 */
	public void refresh() {
		// Every setter calls refresh, so the setters can be used before onCreate without touching
		// unbound views.
		if (hdCheck == null) {
			return;
		}
		hdCheck.setChecked(optionsData.hdEnabled);
		// The HD check is dimmed to half opacity when unavailable but stays clickable, because
		// clicking it starts the purchase.
		hdCheck.setAlpha(isHdAvailable() ? 1f : 0.5f);
		// A null filter is shown as NONE.
		FFmpegManager.Filter filter = optionsData.filter != null ? optionsData.filter : FFmpegManager.Filter.NONE;
		filterButton.setText(getContext().getString(R.string.options_filter, getContext().getString(filter.getName())));
		// The music label uses the entry's toString, or the music_none string when no music is
		// chosen.
		String music = optionsData.musicFileEntry != null ? optionsData.musicFileEntry.toString() : getContext().getString(AppResources.StringResources.music_none);
		musicButton.setText(getContext().getString(R.string.options_music, music));
		movieAudioCheck.setChecked(optionsData.includeMovieAudio);
	}

	public void setFilter(FFmpegManager.Filter filter) {
		optionsData.filter = filter;
		refresh();
	}

	public void setMusic(MusicFileEntry musicFileEntry) {
		optionsData.musicFileEntry = musicFileEntry;
		refresh();
	}

	/**
	 * The data is not changed here; only a completed selection triggers a redraw.
	 */
	public void onMusicSelectionFinished(boolean selected) {
		if (selected) {
			refresh();
		}
	}

	/**
	 * An ad unlock turns HD on; when the unlock is used up HD goes off again, unless the full
	 * version has it anyway.
	 */
	public void setHdUnlocked(boolean unlocked) {
		hdUnlocked = unlocked;
		// This overwrites any choice the user made with the HD check.
		optionsData.hdEnabled = isHdAvailable();
		refresh();
	}

	public OptionsListener getListener() {
		return listener;
	}

	/**
	 * Only dismisses the dialog; the listener and data references are kept.
	 */
	public void release() {
		dismiss();
	}

	/**
	 * The dialog and the caller share the same instance. The caller reads the choices from it
	 * after onSaveRequested.
	 */
	public static class OptionsData implements Serializable {
		private static final long serialVersionUID = 1L;
		public MusicFileEntry musicFileEntry;
		public boolean hdEnabled;
		public FFmpegManager.Filter filter;
		public boolean includeMovieAudio;
		/**
		 * Set by the HD click when HD is unavailable. Nothing in this class clears it.
		 */
		public boolean enableHDWhenProPurchased;
	}

	public static interface OptionsListener {
		public void onSaveRequested();

		public void onMusicChooserRequested();

		public boolean isPurchaseFlowInProgress();

		public void onProFeatureRequested();

		public void onFilterChooserRequested();
	}
}
