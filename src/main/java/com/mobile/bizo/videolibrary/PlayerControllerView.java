package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Playback controls laid over an anchor view: play/pause, position and seek bar, a "more" panel
 * with sharing, delete and other player apps, and a go-pro button. Hides itself after a delay.
 */
public class PlayerControllerView extends FrameLayout {
	protected static final int DEFAULT_AUTO_HIDE_DELAY_MS = 3000;
	protected static final int PROGRESS_INTERVAL_MS = 500;

	protected PlayerControllerListener player;
	protected boolean showing;
	protected boolean moreOpened;
	protected boolean dragging;
	protected int autoHideDelay = DEFAULT_AUTO_HIDE_DELAY_MS;

	protected ImageButton playButton;
	protected SeekBar seekBar;
	protected TextView timeText;
	protected TextView goProButton;
	protected LinearLayout morePanel;
	protected TextView app0Button;
	protected TextView app1Button;
	protected PlayerApp app0;
	protected PlayerApp app1;

	protected final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	protected final Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (showing) {
				postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public PlayerControllerView(Context context) {
		super(context);
		setVisibility(View.GONE);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(0x99000000);
		addView(panel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		morePanel = new LinearLayout(context);
		morePanel.setOrientation(LinearLayout.VERTICAL);
		morePanel.setVisibility(View.GONE);
		panel.addView(morePanel);
		LinearLayout shareRow = addRow(morePanel);
		addButton(shareRow, R.string.player_share, new Action() {
			public void run(PlayerControllerListener p) {
				p.shareToGeneric();
			}
		});
		addButton(shareRow, R.string.player_youtube, new Action() {
			public void run(PlayerControllerListener p) {
				p.shareToYoutube();
			}
		});
		addButton(shareRow, R.string.player_facebook, new Action() {
			public void run(PlayerControllerListener p) {
				p.shareToFacebook();
			}
		});
		addButton(shareRow, R.string.player_tiktok, new Action() {
			public void run(PlayerControllerListener p) {
				p.shareToTikTok();
			}
		});
		addButton(shareRow, R.string.player_instagram, new Action() {
			public void run(PlayerControllerListener p) {
				p.shareToInstagram();
			}
		});

		List<PlayerApp> apps = findPlayerApps(context);
		app0 = apps.size() > 0 ? apps.get(0) : null;
		app1 = apps.size() > 1 ? apps.get(1) : null;
		LinearLayout appRow = addRow(morePanel);
		app0Button = addButton(appRow, R.string.player_open_in, new Action() {
			public void run(PlayerControllerListener p) {
				p.onPlayerAppSelected(app0);
			}
		});
		app1Button = addButton(appRow, R.string.player_open_in, new Action() {
			public void run(PlayerControllerListener p) {
				p.onSecondaryPlayerAppSelected(app1);
			}
		});
		app0Button.setText(app0 != null ? context.getString(R.string.player_open_in, app0.label) : "");
		app1Button.setText(app1 != null ? context.getString(R.string.player_open_in, app1.label) : "");
		setApp0Visibility(View.VISIBLE);
		setApp1Visibility(View.VISIBLE);
		addButton(appRow, R.string.player_delete, new Action() {
			public void run(PlayerControllerListener p) {
				p.showDeleteDialog();
			}
		});

		LinearLayout controlRow = addRow(panel);
		playButton = new ImageButton(context);
		playButton.setBackgroundColor(Color.TRANSPARENT);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (player != null) {
					if (player.isPlaying()) {
						if (player.canPause()) {
							player.pause();
						}
					} else {
						player.start();
					}
					updateProgress();
					scheduleHide();
				}
			}
		});
		controlRow.addView(playButton);
		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && player != null) {
					player.seekTo(progress);
					timeText.setText(formatTime(progress) + " / " + formatTime(seekBar.getMax()));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				dragging = true;
				removeCallbacks(hideRunnable);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				dragging = false;
				scheduleHide();
			}
		});
		controlRow.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		timeText = new TextView(context);
		timeText.setTextColor(Color.WHITE);
		controlRow.addView(timeText);
		goProButton = addButton(controlRow, R.string.player_go_pro, null);
		goProButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		TextView moreButton = addButton(controlRow, R.string.player_more, null);
		moreButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMoreOpened(!moreOpened);
				scheduleHide();
			}
		});
		updateProgress();
	}

	/**
	 * The installed apps, other than this one, that can play a video.
	 */
	protected static List<PlayerApp> findPlayerApps(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///video.mp4"), "video/*");
		List<PlayerApp> apps = new ArrayList<PlayerApp>();
		for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
			String packageName = info.activityInfo.packageName;
			if (!packageName.equals(context.getPackageName())) {
				apps.add(new PlayerApp(packageName, info.loadLabel(packageManager)));
			}
		}
		return apps;
	}

	protected LinearLayout addRow(LinearLayout parent) {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		parent.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	protected TextView addButton(LinearLayout row, int textResId, final Action action) {
		TextView button = new TextView(getContext());
		button.setText(textResId);
		button.setTextColor(Color.WHITE);
		button.setGravity(Gravity.CENTER);
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		button.setPadding(padding, padding, padding, padding);
		if (action != null) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null) {
						action.run(player);
					}
				}
			});
		}
		row.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	protected static String formatTime(int timeMs) {
		int seconds = Math.max(0, timeMs) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	protected void updateProgress() {
		boolean playing = false;
		if (player != null) {
			// The duration is negative while the player does not know it yet.
			int duration = Math.max(0, player.getDuration());
			int position = player.getCurrentPosition();
			playing = player.isPlaying();
			if (!dragging) {
				seekBar.setMax(duration);
				seekBar.setProgress(position);
				seekBar.setSecondaryProgress(duration * player.getBufferPercentage() / 100);
			}
			timeText.setText(formatTime(position) + " / " + formatTime(duration));
		}
		playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	protected void scheduleHide() {
		removeCallbacks(hideRunnable);
		if (showing && autoHideDelay > 0 && !dragging) {
			postDelayed(hideRunnable, autoHideDelay);
		}
	}

	public void setMediaPlayer(PlayerControllerListener player) {
		this.player = player;
		updateProgress();
	}

	/**
	 * The controls fill the anchor; null detaches them.
	 */
	public void setAnchorView(ViewGroup anchorView) {
		if (getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (anchorView != null) {
			anchorView.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
	}

	public View getGoProButton() {
		return goProButton;
	}

	public void setMoreOpened(boolean moreOpened) {
		this.moreOpened = moreOpened;
		morePanel.setVisibility(moreOpened ? View.VISIBLE : View.GONE);
	}

	public boolean isMoreOpened() {
		return moreOpened;
	}

	public void show() {
		showing = true;
		setVisibility(View.VISIBLE);
		removeCallbacks(progressRunnable);
		post(progressRunnable);
		scheduleHide();
	}

	public void hide() {
		showing = false;
		setVisibility(View.GONE);
		removeCallbacks(hideRunnable);
		removeCallbacks(progressRunnable);
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * 0 keeps the controls up until hide() is called.
	 */
	public void setAutoHideDelay(int autoHideDelay) {
		this.autoHideDelay = autoHideDelay;
		scheduleHide();
	}

	/**
	 * A button without an installed app stays hidden.
	 */
	public void setApp0Visibility(int visibility) {
		app0Button.setVisibility(app0 != null ? visibility : View.GONE);
	}

	public void setApp1Visibility(int visibility) {
		app1Button.setVisibility(app1 != null ? visibility : View.GONE);
	}

	protected interface Action {
		void run(PlayerControllerListener player);
	}

	public static class PlayerApp {
		public final String packageName;
		public final CharSequence label;

		public PlayerApp(String packageName, CharSequence label) {
			this.packageName = packageName;
			this.label = label;
		}
	}

	public interface PlayerControllerListener {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		void showDeleteDialog();

		void shareToGeneric();

		void shareToYoutube();

		void shareToFacebook();

		void shareToTikTok();

		void shareToInstagram();

		void onPlayerAppSelected(PlayerApp app);

		void onSecondaryPlayerAppSelected(PlayerApp app);
	}
}
