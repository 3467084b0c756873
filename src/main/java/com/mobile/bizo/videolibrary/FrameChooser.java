/*
 * Runs a screen where the user picks a start and end time in a source video, previews the chosen
 * frame, and then renders the trimmed clip with an EditorTask. Intent extras and the restored Save
 * object fill the duration, resolution and rotation fields. The range seek bar listener keeps
 * startTimeMs and endTimeMs current, and it drives the frame preview through ExoPlayer seeks or
 * MediaMetadataRetriever bitmaps. startSave builds the task from those fields plus optionsData and
 * stores it in a static field, so a later activity instance can reattach to it in onCreate. While
 * the task runs, orientation is locked, an example video loops and hints rotate. When it finishes,
 * a video player activity is launched, or deferred through pendingIntent until onStart.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewSwitcher;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdmobRewardedAdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.FileLogObserver;
import com.mobile.bizo.common.NetHelper;
import com.mobile.bizo.common.Util;
import core.decode.app.base.AdTestChecker;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FrameChooser extends BaseMusicActivity {

	private static final String TAG = "FrameChooser";
	/**
	 * Keys read from the launching intent in onCreate. launchVideoPlayer also copies all of this
	 * activity's extras into the player intent and adds ALLOW_FRAME_CHOOSING_EXTRA set to true.
	 */
	public static final String SOURCE_VIDEO_EXTRA = "source_video_filepath";
	public static final String ORG_SOURCE_VIDEO_EXTRA = "org_source_video_filepath";
	public static final String DURATION_MS_EXTRA = "video_duration_ms";
	public static final String WIDTH_EXTRA = "video_width";
	public static final String HEIGHT_EXTRA = "video_height";
	public static final String ROTATION_EXTRA = "video_rotation";
	public static final String ALLOW_FRAME_CHOOSING_EXTRA = "allowframechoosing";

	/**
	 * Ids handled by onCreateDialog; any id not matched here falls through to the base class, so
	 * these must not collide with its ids.
	 */
	protected static final int DIALOG_CANCEL_CONFIRM = 98723;
	protected static final int DIALOG_OPTIONS = 38221;
	protected static final int DIALOG_MUSIC_LIST = 38222;
	protected static final int DIALOG_FILTER = 38223;
	protected static final int DIALOG_WATERMARK_PROMO = 38224;
	/**
	 * Request codes told apart in onActivityResult; REQUEST_CHOOSE_MUSIC is handed to
	 * MusicListManager through onPrepareDialog.
	 */
	protected static final int REQUEST_VIDEO_PLAYER = 928;
	protected static final int REQUEST_CHOOSE_MUSIC = 9291;

	/**
	 * Value returned by getMaxDurationMs, which subclasses can override instead of reading this
	 * constant.
	 */
	protected static final int MAX_DURATION_MS = 60000;
	/**
	 * Delay before hintHandler shows the next hint; each message reschedules the following one
	 * with this delay.
	 */
	protected static final int HINT_INTERVAL_MS = 8000;
	protected static final int INITIAL_HINT_INDEX = 0;

	protected static final String SAVE_STATE_KEY = "frameChooserSave";

	/**
	 * The seek bar is created in code rather than inflated, so it receives this view id
	 * explicitly.
	 */
	protected static final int SEEKBAR_ID = 123456;

	/**
	 * Static so an in-progress save outlives the activity instance that started it; non-null means
	 * a save is running, and onSaveTaskFinished clears it.
	 */
	protected static EditorTask currentEditorTask;

	protected ViewGroup framePreviewContainer;
	protected ViewGroup optionsContainer;
	protected ViewGroup videoPreviewContainer;
	protected ViewGroup watermarkContainer;
	protected RangeSeekBar<Integer> rangeSeekBar;
	protected VideoView exampleVideoView;
	protected PlayerView previewPlayerView;
	protected ImageView frameImage;
	protected ProgressBar progressBar = null;
	protected ImageView saveButton = null;
	protected OutlineTextView outlineText;
	protected TextSwitcher hintSwitcher;
	protected ImageView watermarkIcon;
	protected TextView watermarkText;

	protected String sourceFilePath;
	protected String orgSourceFilePath;

	protected Point sourceResolution;
	protected int sourceRotation;

	/**
	 * -1 marks an unknown duration until onCreate reads it from the saved state or the intent
	 * extras.
	 */
	protected int durationMs;
	protected int startTimeMs;
	protected int endTimeMs;
	/**
	 * Playback position of the example video, in ms; startExamplePlayback seeks to it, and onPause
	 * records it.
	 */
	protected int moviePosition;
	/**
	 * Last requested preview time; onPlayerReady shows it again once the player can render,
	 * because a seek issued before that point may not display.
	 */
	protected int showedFrameTimeMs;
	/**
	 * Set to true only in onCreate, when the screen is on, and cleared by screenOffReceiver;
	 * onPause and onStart skip example-video work when it is false.
	 */
	protected boolean screenWasOn;
	protected MediaMetadataRetriever metadataRetriever;
	/**
	 * Orientation from the manifest, captured by initOrientation before locking;
	 * restoreOrientation reapplies it when the save ends.
	 */
	protected int savedScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	protected SimpleExoPlayer previewPlayer;
	/**
	 * Becomes true on the preview player's first READY state; after that, onExampleError no longer
	 * ends the activity.
	 */
	protected boolean firstFrameReady;
	protected FilterAdapter filterAdapter;
	protected OptionsDialog optionsDialog;
	protected AlertDialog cancelDialog;
	protected AdAlertDialog goToMenuController;
	/**
	 * Player intent built while the app was in the background; onStart launches it and clears it,
	 * and onSaveInstanceState persists it.
	 */
	protected Intent pendingIntent;

	protected MusicListManager musicListManager;

	/**
	 * Texts cycled by hintHandler; nextHintIndex always stays below hintTexts.size() because it
	 * advances modulo that size.
	 */
	protected List<String> hintTexts = new ArrayList<String>();
	protected int nextHintIndex = 0;

	protected OptionsDialog.OptionsData optionsData;
	protected List<AbstractAdManager> hdAdManagers = new ArrayList<AbstractAdManager>();
	protected List<AbstractAdManager> watermarkAdManagers = new ArrayList<AbstractAdManager>();
	/**
	 * Set when the watermark opens the pro dialog; onProDialogDismissed consumes it to decide
	 * whether to offer the watermark ad.
	 */
	protected boolean watermarkPromoPending;

	protected Handler blinkHandler = new Handler();

	/**
	 * Swaps the watermark icon and text every 4000 ms: when the text is visible, the icon is shown
	 * and the text hidden, and the reverse on the next tick. initWatermark posts it first, and
	 * onDestroy removes it.
	 */
	protected Runnable blinkRunnable = new Runnable() {
		@Override
		public void run() {
			boolean currentIsWatermarkText = watermarkText.getVisibility() == View.VISIBLE;
			watermarkIcon.setVisibility(currentIsWatermarkText ? View.VISIBLE : View.GONE);
			watermarkText.setVisibility(currentIsWatermarkText ? View.GONE : View.VISIBLE);

			blinkHandler.postDelayed(this, 4000);
		}
	};

	/**
	 * Serializable snapshot stored under SAVE_STATE_KEY. Width and height are Integer so that null
	 * can record the absence of a resolution, which makes onCreate fall back to the intent extras.
	 */
	private static class Save implements Serializable {
		private int moviePosition;
		private int durationMs;
		private int startTimeMs;
		private int endTimeMs;
		private int showedFrameTimeMs;

		private Integer sourceVideoResolutionWidth;
		private Integer sourceVideoResolutionHeight;
		private int sourceVideoRotation;

		//here we store saved orientation if saving in SaveTask was in progress
		private int savedScreenOrientation;

		private int nextHintIndex;
		private OptionsDialog.OptionsData optionsData;
		private boolean videoValidated;
		private Intent videoPlayerIntent;
		private boolean goToMenuDialogShowing;
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; it only clears screenWasOn.
	 */
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			screenWasOn = false;
		}
	};

	/**
	 * Log file events on the source paths to the app logger under the tags "sourceVideo" and
	 * "orgSourceVideo"; stopped in onDestroy.
	 */
	protected FileLogObserver sourceFileObserver;
	protected FileLogObserver orgSourceFileObserver;

	/**
	 * Static so the cancel dialog and other instances can reach the shared task. Exceptions are
	 * logged and swallowed. The listener's onFailed later tells a cancel apart from a failure
	 * through isCancelRequested.
	 */
	public static void cancelSaveTask() {
		if (isSaveTaskRunning()) {
			try {
				currentEditorTask.cancelEditing();
			} catch (Exception e) {
				Log.e(TAG, "cancel failed", e);
			}
		}
	}

	public static boolean isSaveTaskRunning() {
		return (currentEditorTask != null);
	}

	/**
	 * Undoes the SCREEN_ORIENTATION_LOCKED request made by initOrientation.
	 */
	protected void restoreOrientation() {
		setRequestedOrientation(savedScreenOrientation);
	}

	/**
	 * INVISIBLE rather than GONE keeps the watermark's layout space. The banner is refreshed
	 * afterwards because its visibility also depends on the watermark promo.
	 */
	protected void updateWatermarkVisibility() {
		if (watermarkContainer != null) {
			watermarkContainer.setVisibility(shouldShowWatermarkAd() ? View.VISIBLE : View.INVISIBLE);
		}
		updateBannerVisibility();
	}

	@Override
	protected void initContent() {
		boolean isPortrait = isPortrait();
		VideoLibraryApp app = (VideoLibraryApp) getApplication();
		app.cacheViewBackground(optionsContainer, isPortrait ? AppResources.DrawableResources.options_bg_portrait : AppResources.DrawableResources.options_bg_landscape);
		app.cacheViewBackground(videoPreviewContainer, isPortrait ? AppResources.DrawableResources.processing_bg_portrait : AppResources.DrawableResources.processing_bg_landscape);
	}

	@Override
	protected void updateBannerVisibility() {
		super.updateBannerVisibility();
		if(bannerView != null) {
			if(isWatermarkPromoEnabled()) {
				bannerView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isFullscreenAdAllowed() {
		return !isSaveTaskRunning() && super.isFullscreenAdAllowed();
	}

	/**
	 * Captures the current range, duration, resolution, rotation and options. musicFile is null
	 * when no music entry was chosen. The watermark decision is taken now, and startSave calls
	 * this before it clears the unlock flags, so an earned watermark unlock applies to this save
	 * only.
	 */
	protected EditorTask createEditorTask() {
		MusicFileEntry musicFileEntry = optionsData.musicFileEntry;
		File musicFile = musicFileEntry != null ? musicFileEntry.getFile() : null;
		EditorTask editorTask = new EditorTask(this, new File(sourceFilePath), startTimeMs, endTimeMs, durationMs, sourceResolution, sourceRotation, optionsData.hdEnabled, optionsData.filter, optionsData.includeMovieAudio, musicFile);
		editorTask.setWatermarkEnabled(shouldShowWatermarkAd());
		return editorTask;
	}

	/**
	 * Returns an empty list when no HD rewarded unit id is configured; the lifecycle loops and
	 * showHdAd then have nothing to act on.
	 */
	protected List<AbstractAdManager> createHdAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

		String adUnitId = ((VideoLibraryApp) this.getApplication()).getHdRewardedAdUnitId();
		if (!TextUtils.isEmpty(adUnitId)) {
			adManagers.add(new AdmobRewardedAdManager(this, adUnitId));
		}
		return adManagers;
	}

	/**
	 * Full-version users start with HD enabled; every other option keeps the default from
	 * OptionsData.
	 */
	protected OptionsDialog.OptionsData createDefaultOptions() {
		OptionsDialog.OptionsData data = new OptionsDialog.OptionsData();
		boolean isFullVersion = UsageStore.isFullVersion(this);
		data.hdEnabled = isFullVersion;
		return data;
	}

	protected OptionsDialog createOptionsDialog() {
		return new OptionsDialog(this, createOptionsListener(), optionsData);
	}

	/**
	 * Bridges OptionsDialog actions back to this activity: save, music list, filter list and the
	 * pro-feature flow.
	 */
	protected OptionsDialog.OptionsListener createOptionsListener() {
		return new OptionsDialog.OptionsListener() {

			@Override
			public void onSaveRequested() {
				startSave();
			}

			@Override
			public void onMusicChooserRequested() {
				showDialog(FrameChooser.DIALOG_MUSIC_LIST);
			}

			@Override
			public boolean isPurchaseFlowInProgress() {
				return FrameChooser.this.isPurchaseFlowInProgress();
			}

			@Override
			public void onProFeatureRequested() {
				// With promo text available, the pro dialog is shown. Otherwise the upgrade dialog
				// is shown, and it gains an HD-ad button only when HD ads apply and at least one
				// manager has an ad ready. In every other case the message, label and listener
				// stay null.
				if (getVideoApp().hasPromoText()) {
					showProDialogDefault(true, false);
					getVideoApp().sendEvent("opened_prodialog_options");
				} else {
					String message = null;
					String buttonLabel = null;
					DialogInterface.OnClickListener onClickListener = null;
					boolean hasReadyHdAd = false;
					if (shouldShowHdAd()) {
						for (AbstractAdManager hdAdManager : hdAdManagers) {
							if (hdAdManager.isAdReady()) {
								hasReadyHdAd = true;
								break;
							}
						}
					}
					if (hasReadyHdAd) {
						message = getString(AppResources.StringResources.hd_ad_message);
						buttonLabel = getString(AppResources.StringResources.hd_ad_button);
						onClickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showHdAd();
							}
						};
					}
					showCustomUpgradeDialog(message, buttonLabel, onClickListener);
				}
			}

			@Override
			public void onFilterChooserRequested() {
				showDialog(DIALOG_FILTER);
			}
		};
	}

	/**
	 * Same pattern as createHdAdManagers, using the watermark rewarded unit id; an empty id yields
	 * an empty list.
	 */
	protected List<AbstractAdManager> createWatermarkAdManagers() {
		List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();

		String adUnitId = ((VideoLibraryApp) getApplication()).getWatermarkRewardedAdUnitId();
		if (!TextUtils.isEmpty(adUnitId)) {
			adManagers.add(new AdmobRewardedAdManager(this, adUnitId));
		}
		return adManagers;
	}

	/**
	 * Any throwable is ignored so this can run during teardown. It is called from onDestroy and
	 * onSaveTaskFinished.
	 */
	protected void dismissCancelDialog() {
		try {
			cancelDialog.dismiss();
		} catch (Throwable ignored) {

		}
	}

	/**
	 * Returns the manifest orientation for this activity, or unspecified if lookup fails.
	 */
	protected int readScreenOrientation() {
		try {
			// getClass() resolves the manifest entry of the concrete subclass, so each subclass
			// reads its own orientation.
			return getPackageManager().getActivityInfo(new ComponentName(FrameChooser.this, getClass()), PackageManager.GET_META_DATA).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	@Override
	protected void onProStatusChanged(boolean wasFirstCheck, boolean isPro) {
		super.onProStatusChanged(wasFirstCheck, isPro);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (optionsData.enableHDWhenProPurchased) {
					optionsData.hdEnabled = true;
					optionsData.enableHDWhenProPurchased = false;
					if (optionsDialog != null) {
						optionsDialog.refresh();
					}
				}
				if (filterAdapter != null) {
					filterAdapter.notifyDataSetChanged();
				}
				updateWatermarkVisibility();
			}
		});
	}

	/**
	 * Defaults to the bundled raw resource named trailer, and is replaced by the trailer source's
	 * path only when trailer content exists and a source is returned.
	 */
	protected String getExampleVideoPath() {
		String exampleVideoPath = "android.resource://" + getApplicationInfo().packageName  + "/raw/trailer";
		if (getVideoApp().hasTrailerContent()) {
            ExampleVideoSource exampleVideoSource = getVideoApp().createExtraTrailersHelper().getTrailerSource(getApplication());
            if (exampleVideoSource != null) {
                exampleVideoPath = exampleVideoSource.getPath();
            }
        }
		return exampleVideoPath;
	}

	/**
	 * If showing the dialog throws, for example because the window is gone, the activity finishes
	 * instead of staying on a dead screen.
	 */
	protected void showResultDialog(Object result) {
		AlertDialog dlg = createResultDialog(result);
		try {
			dlg.show();
		} catch (Exception e) {
			finish();
		}
	}

	/**
	 * The time is recorded before seeking, so onPlayerReady and initFrameImage can show it again
	 * later.
	 */
	protected void showFrame(int timeMs) {
		showedFrameTimeMs = timeMs;
		if (isSdkSupported()) {
			seekPreview(timeMs);
		} else {
			showFrameBitmap(timeMs);
		}
	}

	protected View getPreviewView() {
		boolean useExoPlayer = isSdkSupported();
		return useExoPlayer ? previewPlayerView : frameImage;
	}

	protected void showFrameBitmap(int timeMs) {
		Bitmap source = null;
		// The time is capped 1100 ms before the end, never below 0, then converted to
		// microseconds. With durationMs 5000, a request for 4500 becomes min(4500, 3900) = 3900,
		// i.e. 3,900,000 µs; with durationMs 800 every request maps to 0.
		int timeUs = Math.min(timeMs, Math.max(durationMs - 1100, 0)) * 1000;
		try {
			source = metadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST);
		} catch (OutOfMemoryError e) {
			// ignore, use default "source" value
		}

		// createBitmap can return the source itself, so the original is recycled only when a new
		// bitmap was made.
		if (source != null && sourceRotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(sourceRotation);
			Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			if (source != rotated) {
				source.recycle();
				source = rotated;
			}
		}

		frameImage.setImageBitmap(source);
	}

	/**
	 * Bitmap fallback used when isSdkSupported returns false; it shows the frame restored from the
	 * saved state.
	 */
	protected void initFrameImage() {
		frameImage = (ImageView) findViewById(AppResources.IdResources.chooser_previewImage);
		frameImage.setVisibility(View.VISIBLE);
		showFrame(showedFrameTimeMs);
	}

	/**
	 * true switches to the saving layout: the frame preview is hidden, the example video is shown
	 * and the hint loop starts. The player view is made INVISIBLE rather than GONE. false restores
	 * the frame-picking layout.
	 */
	protected void setPreviewMode(boolean previewMode) {
		View playerPreviewView = getPreviewView();

		if (previewMode) {
			framePreviewContainer.setVisibility(View.GONE);
			playerPreviewView.setVisibility(View.INVISIBLE);
			videoPreviewContainer.setVisibility(View.VISIBLE);
			exampleVideoView.setVisibility(View.VISIBLE);
			hintHandler.sendEmptyMessage(0);
		} else {
			framePreviewContainer.setVisibility(View.VISIBLE);
			playerPreviewView.setVisibility(View.VISIBLE);
			videoPreviewContainer.setVisibility(View.GONE);
			exampleVideoView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds a single hint from two strings, so hintHandler keeps showing the same text.
	 */
	protected void updateHintText() {
		hintTexts.clear();
		hintTexts.add(
			getString(AppResources.StringResources.chooser_hint_range) + "\n" + getString(AppResources.StringResources.chooser_hint_save)
		);
	}

	/**
	 * The dialog's ad is requested only for non-full-version users in portrait.
	 */
	protected void showGoToMenu(boolean isPortrait) {
		goToMenuController.showDialog(!UsageStore.isFullVersion(this) && isPortrait);
	}

	/**
	 * Each message shows hintTexts[nextHintIndex] and schedules the next one after
	 * HINT_INTERVAL_MS, until removeMessages(0) stops the loop. With one hint, the index stays 0,
	 * since (0+1)%1 = 0.
	 */
	protected Handler hintHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String nextHint = hintTexts.get(nextHintIndex);

			// The text is animated when there are several hints or when nothing has been shown
			// yet; a repeated single hint is swapped in without animation.
			if (hintTexts.size() > 1 || hintSwitcher.getChildCount() == 0) {
				hintSwitcher.setText(nextHint);
			} else {
				hintSwitcher.setCurrentText(nextHint);
			}

			nextHintIndex = (nextHintIndex + 1) % hintTexts.size();
			this.sendEmptyMessageDelayed(0, HINT_INTERVAL_MS);
		}
	};

	protected boolean isDefaultPreviewEnabled() {
		return true;
	}

	/**
	 * isSdkSupported returns true here, so the ExoPlayer path is taken unless a subclass overrides
	 * it.
	 */
	protected void initPreview() {
		if (isSdkSupported()) {
			initVideoPlayer();
		} else {
			initFrameImage();
		}
	}

	/**
	 * Sets up a muted, paused player on the source file that serves only for frame preview;
	 * seekPreview moves it.
	 */
	protected void initVideoPlayer() {
		previewPlayerView = (PlayerView) findViewById(AppResources.IdResources.chooser_previewVideo);
		previewPlayerView.setVisibility(View.VISIBLE);

		//create the default player
		previewPlayer = new SimpleExoPlayer.Builder(this).build();
		//set up an event listener
		previewPlayer.addListener(new com.google.android.exoplayer2.Player.EventListener() {

			// Guards onPlayerReady so it runs only on the first READY state, not on the READY that
			// follows every seek.
			boolean firstFrameHandled = false;

			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				if (playbackState == com.google.android.exoplayer2.Player.STATE_READY && !firstFrameHandled) {
					//this is our first render - this could be used to remove a preview thumbnail or similar
					onPlayerReady(null);
					firstFrameHandled = true;
				}
			}

			@Override
			public void onPlayerError(ExoPlaybackException e) {
				Log.e(TAG, "ExoPlayer error, ignore=" + firstFrameReady, e);
				onExampleError(-1, -1);
			}
		});

		//load from a file
		com.google.android.exoplayer2.upstream.DefaultDataSourceFactory dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this,"-");
		//choose the type of media we're loading - in our case a progressive video file
		com.google.android.exoplayer2.source.ProgressiveMediaSource mediaSource = new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(sourceFilePath)));

		previewPlayer.setRepeatMode(com.google.android.exoplayer2.Player.REPEAT_MODE_OFF);
		// CLOSEST_SYNC makes seeks land on the nearest sync frame, which is faster than exact
		// seeking, but the shown frame can differ from the requested time.
		previewPlayer.setSeekParameters(com.google.android.exoplayer2.SeekParameters.CLOSEST_SYNC);
		previewPlayer.setVolume(0.0f);
		previewPlayer.setPlayWhenReady(false);
		//prepare the player for use
		previewPlayer.prepare(mediaSource);
		previewPlayerView.setPlayer(previewPlayer);
	}

	/**
	 * Looks up the watermark views, applies the current visibility and starts the icon/text blink.
	 * A tap opens the pro dialog and marks watermarkPromoPending when promo text exists; otherwise
	 * it opens the upgrade dialog.
	 */
	protected void initWatermark() {
		watermarkContainer = (ViewGroup) findViewById(AppResources.IdResources.chooser_watermarkContainer);
		watermarkIcon = (ImageView) findViewById(AppResources.IdResources.chooser_watermarkIcon);
		watermarkText = (TextView) findViewById(AppResources.IdResources.chooser_watermarkText);
		Util.adjustTextSize(watermarkText, 0.33f);

		updateWatermarkVisibility();

		blinkHandler.post(blinkRunnable);

		watermarkContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getVideoApp().hasPromoText()) {
					watermarkPromoPending = true;
					showProDialogDefault(true, false);
					getVideoApp().sendEvent("opened_prodialog_watermark");
				} else {
					showUpgradeDialog(false);
				}
			}
		});
	}

	/**
	 * isHdPromoEnabled returns false here, so this is false unless a subclass enables the HD
	 * promo.
	 */
	protected boolean shouldShowHdAd() {
		return isHdPromoEnabled() && !UsageStore.isFullVersion(this) && !UsageStore.isHdAdUnlocked(this);
	}

	/**
	 * No automatic purchase while a save is running, and the autoload pro-buy flag is cleared.
	 */
	@Override
	protected boolean tryAutoPurchase() {
		if (isSaveTaskRunning()) {
			UsageStore.setAutoloadProBuyHandlingNeeded(this, false);
			return false;
		} else {
			return super.tryAutoPurchase();
		}
	}

	protected boolean isSdkSupported() {
		return true;
	}

	/**
	 * Like shouldShowHdAd; already unlocked or full-version users get no watermark.
	 */
	protected boolean shouldShowWatermarkAd() {
		return isWatermarkPromoEnabled() && !UsageStore.isFullVersion(this) && !UsageStore.isWatermarkAdUnlocked(this);
	}

	@Override
	protected void startAdsSession() {
		if (shouldShowHdAd()) {
			hdAdManagers = createHdAdManagers();
		}
		if (shouldShowWatermarkAd()) {
			watermarkAdManagers = createWatermarkAdManagers();
		}
		super.startAdsSession();
	}

	/**
	 * True if any watermark manager has an ad loaded; an empty list gives false.
	 */
	protected boolean hasReadyWatermarkAd() {
		for (AbstractAdManager adManager : watermarkAdManagers) {
			if (adManager.isAdReady()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The manifest orientation must be read before the lock; otherwise restoreOrientation would
	 * restore the locked state.
	 */
	protected boolean initOrientation() {
		savedScreenOrientation = readScreenOrientation();

		//lock the current orientation while saving
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the player, preview mode matches whether a save is still running, and the
		// watermark is re-evaluated because startSave reset its unlock.
		if (requestCode == REQUEST_VIDEO_PLAYER) {
			setPreviewMode(isSaveTaskRunning());
			updateWatermarkVisibility();

			if (isRateDialogDue()) {
				showRateDialogDefault(true);
			}
		} else if(requestCode == REQUEST_CHOOSE_MUSIC) {
			musicListManager.onActivityResult(this, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		if (isSaveTaskRunning()) {
            try {
                EditorTask editorTask = currentEditorTask;
                if (!editorTask.isCancelRequested()) {
                    cancelDialog.show();
                    Util.fixAlertDialogButtonsPosition(cancelDialog);
                }
            } catch (Exception e) {
                Log.e(TAG, "showing cancel dialog failed", e);
            }
		} else if (goToMenuController != null && !goToMenuController.isDialogShowing()) {
			showGoToMenu(isPortrait());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	@SuppressLint("ShowToast")
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate started");

		// The layout and containers are set before super.onCreate so the fields are ready if the
		// base class calls hooks such as initContent from there.
		setContentView(AppResources.LayoutResources.frame_chooser);

		framePreviewContainer = (ViewGroup) findViewById(AppResources.IdResources.chooser_framePreviewContainer);
		optionsContainer = (ViewGroup) findViewById(AppResources.IdResources.chooser_optionsContainer);
		videoPreviewContainer = (ViewGroup) findViewById(AppResources.IdResources.chooser_videoPreviewContainer);
		progressBar = (ProgressBar) findViewById(AppResources.IdResources.chooser_progressBar);
		exampleVideoView = (VideoView) findViewById(AppResources.IdResources.chooser_exampleVideo);
		outlineText = (OutlineTextView) findViewById(AppResources.IdResources.chooser_outlineText);

		super.onCreate(savedInstanceState);

		//register broadcast listener
		this.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		boolean screenOn = powerManager.isScreenOn();

		if (screenOn) {
			screenWasOn = true;
		}

		musicListManager = new MusicListManager();

		optionsData = createDefaultOptions();
		// getExtras() is assumed to be non-null. The original-path observer is added only when
		// that path differs from the source path, to avoid logging the same file twice.
		sourceFilePath = getIntent().getExtras().getString(SOURCE_VIDEO_EXTRA);
		if (!TextUtils.isEmpty(sourceFilePath)) {
			sourceFileObserver = new FileLogObserver(sourceFilePath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[]{ new FileLogObserver.LoggerSPEventCallback(getAppLogger(), "sourceVideo") });
			sourceFileObserver.startWatching();
		}
		orgSourceFilePath = getIntent().getExtras().getString(ORG_SOURCE_VIDEO_EXTRA);
		if (!TextUtils.isEmpty(orgSourceFilePath) && !sourceFilePath.equals(orgSourceFilePath)) {
			orgSourceFileObserver = new FileLogObserver(orgSourceFilePath, FileLogObserver.MASK_ALL_EXCEPT_ACCESS, new FileLogObserver.EventCallback[]{ new FileLogObserver.LoggerSPEventCallback(getAppLogger(), "orgSourceVideo") });
			orgSourceFileObserver.startWatching();
		}
		//re-attach saving task if necessary
		final EditorTask editorTask = currentEditorTask;
		if (editorTask != null) {
			editorTask.setProgressBar(progressBar);
		}

		//read the state when activity was destroyed, if any
		FrameChooser.Save savedState = (savedInstanceState != null) ? (Save) savedInstanceState.getSerializable(SAVE_STATE_KEY) : null;

		if (savedState != null) {
			moviePosition = savedState.moviePosition;
			durationMs = savedState.durationMs;
			startTimeMs = savedState.startTimeMs;
			endTimeMs = savedState.endTimeMs;
			showedFrameTimeMs = savedState.showedFrameTimeMs;

			sourceResolution = null;
			if (savedState.sourceVideoResolutionWidth != null && savedState.sourceVideoResolutionHeight != null) {
				sourceResolution = new Point(savedState.sourceVideoResolutionWidth, savedState.sourceVideoResolutionHeight);
			}
			sourceRotation = savedState.sourceVideoRotation;

			savedScreenOrientation = savedState.savedScreenOrientation;
			nextHintIndex = savedState.nextHintIndex;
			if (savedState.optionsData != null) {
				this.optionsData = savedState.optionsData;
			}

			if (savedState.videoPlayerIntent != null) {
				pendingIntent = savedState.videoPlayerIntent;
			}
		} else {
			moviePosition = 0;
			startTimeMs = 0;
			showedFrameTimeMs = 0;
			durationMs = -1;
			nextHintIndex = INITIAL_HINT_INDEX;
		}

		// Resolution and rotation come from the extras only when no saved resolution was restored.
		if (sourceResolution == null) {
			int sourceWidth = getIntent().getExtras().getInt(FrameChooser.WIDTH_EXTRA);
			int sourceHeight = getIntent().getExtras().getInt(FrameChooser.HEIGHT_EXTRA);
			sourceResolution = new Point(sourceWidth, sourceHeight);
			sourceRotation = getIntent().getExtras().getInt(FrameChooser.ROTATION_EXTRA);
		}

		if (durationMs <= 0) {
			durationMs = getIntent().getExtras().getInt(FrameChooser.DURATION_MS_EXTRA);
		}

		// A fresh start selects the whole video. A saved end time of 0 or less also falls back to
		// durationMs, so a save made before the duration was known still gets a full range.
		endTimeMs = (savedState == null || endTimeMs <= 0) ? durationMs : savedState.endTimeMs;

		if (durationMs <= 0) {
			showDurationError();
		}

		String smallAdUnitId = UsageStore.isFullVersion(this) ? null : getVideoApp().getSmallAdUnitId();
		goToMenuController = new AdAlertDialog(this, smallAdUnitId);
		initPreview();

		// The range spans the whole video in ms. The minimum gap of 950 ms is normalized by the
		// duration: for 10000 ms that is 0.095 of the bar. Math.max avoids dividing by zero when
		// the duration is unknown.
		rangeSeekBar = new RangeSeekBar<Integer>(0, durationMs, this);
		rangeSeekBar.setId(SEEKBAR_ID);
		rangeSeekBar.setNotifyWhileDragging(true);
		rangeSeekBar.setNormalizedMinDifference(950f / Math.max(1, durationMs));
		rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			private Toast toast = Toast.makeText(FrameChooser.this, AppResources.StringResources.chooser_range_too_short, Toast.LENGTH_SHORT);
			private long lastToastTime;

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, boolean isDragging) {
				// The moved thumb decides which frame is previewed; if both values changed, the
				// start thumb wins.
				if (minValue != startTimeMs) {
					showFrame(minValue);
				} else if (maxValue != endTimeMs) {
					showFrame(maxValue);
				}
				startTimeMs = minValue;
				endTimeMs = maxValue;

				// Warns only when isDragging is false and the range is under 1000 ms. The toast is
				// shown at most once every 2000 ms.
				if(!isDragging) {
					// The bar allows gaps down to 950 ms, so ranges from 950 to 999 ms are
					// accepted but still trigger this warning.
					if((endTimeMs - startTimeMs) < 1000) {
						if(toast != null && System.currentTimeMillis() - lastToastTime > 2000) {
							lastToastTime = System.currentTimeMillis();
							toast.show();
						}
					}
				}
			}
		});

		LinearLayout seekBarContainer = (LinearLayout) findViewById(AppResources.IdResources.chooser_seekBarContainer);
		// Width is weight-based (weight 740), sharing the row with the container's other children.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 740);
		seekBarContainer.addView(rangeSeekBar, lp);

		saveButton = (ImageView) findViewById(AppResources.IdResources.chooser_saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps during a running save are ignored, so a second task can't replace
				// currentEditorTask.
				if (!isSaveTaskRunning()) {
					startSaveFlow();
				}
			}
		});

		initWatermark();

		hintSwitcher = (TextSwitcher) findViewById(AppResources.IdResources.chooser_hintSwitcher);
		updateHintText();

		hintSwitcher.setInAnimation(this, android.R.anim.slide_in_left);
		hintSwitcher.setOutAnimation(this, android.R.anim.slide_out_right);
		hintSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				TextView textView = new TextView(FrameChooser.this);
				textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				textView.setGravity(Gravity.CENTER);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(16);
				return textView;
			}
		});
		hintSwitcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap shows the next hint at once and restarts the 8000 ms timer; removing the
				// pending message first keeps only one message in the loop.
				hintHandler.removeMessages(0);
				hintHandler.sendEmptyMessage(0);
			}
		});

		// Built once and reused by onBackPressed and onKeyDown; the "yes" button cancels the
		// shared static task.
		cancelDialog = new AlertDialog.Builder(FrameChooser.this)
				.setMessage(AppResources.StringResources.save_cancel_question)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancelSaveTask();
					}
				})
				.setNegativeButton(android.R.string.no, null)
				.create();

		// Preview mode is restored only for a live task; a task already asked to cancel leaves the
		// picker visible.
		boolean isInPreviewMode = isSaveTaskRunning() && editorTask != null && !editorTask.isCancelRequested();
		setPreviewMode(isInPreviewMode);

		// The go-to-menu dialog is reopened after recreation only if it was showing and no save
		// preview covers the screen.
		if (savedState != null && savedState.goToMenuDialogShowing && !isInPreviewMode) {
			showGoToMenu(isPortrait());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == DIALOG_CANCEL_CONFIRM) {
			return createConfirmDialog(id, getString(AppResources.StringResources.save_confirm_title), getString(AppResources.StringResources.save_confirm_message), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					startSave();
				}
			}, true);
		} else if (id == DIALOG_OPTIONS) {
			optionsDialog = createOptionsDialog();
			return optionsDialog;
		} else if (id == DIALOG_MUSIC_LIST) {
			return musicListManager.createDialog(this, optionsDialog);
		} else if (id == DIALOG_FILTER) {
			// Positions match FFmpegManager.Filter ordinals because the list is built from
			// values(), so ordinal() below gives the row to select.
			filterAdapter = new FilterAdapter(this, Arrays.asList(FFmpegManager.Filter.values()));
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setSingleChoiceItems(filterAdapter, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView listView = ((AlertDialog) dialog).getListView();
					int position = listView.getCheckedItemPosition();
					FFmpegManager.Filter selectedFilter = (FFmpegManager.Filter) listView.getItemAtPosition(position);
					// An unavailable filter keeps the dialog open and starts the pro-feature flow
					// through the options dialog's listener instead.
					if (FilterAdapter.isAvailable(FrameChooser.this, selectedFilter)) {
						if (optionsDialog != null) {
							optionsDialog.setFilter(selectedFilter);
						}
						filterAdapter.setSelectedPosition(position);
						dialog.dismiss();
					} else {
						if (optionsDialog != null) {
							optionsDialog.getListener().onProFeatureRequested();
						}
					}
				}
			});
			AlertDialog dialog = builder.create();

			if (optionsData != null) {
				FFmpegManager.Filter storedFilter = optionsData.filter;
				if (storedFilter == null) {
					storedFilter = FFmpegManager.Filter.NONE;
				}
				filterAdapter.setSelectedPosition(storedFilter.ordinal());
			}

			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getListView().setDivider(new ColorDrawable(Color.WHITE));
			float dividerHeight = 1f;
			// Dividers are white and 1 dp tall, rounded to at least 1 px.
			dialog.getListView().setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerHeight, getResources().getDisplayMetrics())));
			return dialog;
		} else if (id == DIALOG_WATERMARK_PROMO) {
			return new AlertDialog.Builder(this)
					.setTitle(AppResources.StringResources.watermark_ad_title)
					.setMessage(AppResources.StringResources.watermark_ad_message)
					.setPositiveButton(AppResources.StringResources.watermark_ad_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWatermarkAd();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onDestroy() {
		blinkHandler.removeCallbacks(blinkRunnable);
		hintHandler.removeMessages(0);
		if (metadataRetriever != null) {
			try { metadataRetriever.release(); } catch (Exception e) { }
		}
		unregisterReceiver(screenOffReceiver);
		if (frameImage != null) {
			frameImage.setImageBitmap(null);
		}

		releasePlayer();

		if (sourceFileObserver != null) {
			sourceFileObserver.stopWatching();
		}
		if (orgSourceFileObserver != null) {
			orgSourceFileObserver.stopWatching();
		}

		if (musicListManager != null) {
			musicListManager.releasePlayer();
		}

		if (optionsDialog != null) {
			optionsDialog.release();
		}

		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onDestroy();
		}

		for(AbstractAdManager adManager : watermarkAdManagers) {
			adManager.onDestroy();
		}

		if (goToMenuController != null) {
			goToMenuController.release();
		}

		dismissCancelDialog();

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false after handling back during a save, with the same confirmation logic as
		// onBackPressed.
		if (isSaveTaskRunning() && keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                EditorTask editorTask = currentEditorTask;
                if (!editorTask.isCancelRequested()) {
                    cancelDialog.show();
                    Util.fixAlertDialogButtonsPosition(cancelDialog);
                }
            } catch (Exception e) {
                Log.e(TAG, "showing cancel dialog failed", e);
            }
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (screenWasOn) {
			if (exampleVideoView.isPlaying()) {
				exampleVideoView.pause();
			}
			moviePosition = exampleVideoView.getCurrentPosition();
			if (moviePosition >= exampleVideoView.getDuration()) {
				moviePosition = 0;
			}
			if (musicListManager != null) {
				musicListManager.stopPlayer();
			}
		}

		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onPause();
		}

		for(AbstractAdManager adManager : watermarkAdManagers) {
			adManager.onPause();
		}

		if (goToMenuController != null) {
			goToMenuController.pauseAd();
		}

		super.onPause();

		Log.d(TAG, "onPause ended");
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == DIALOG_MUSIC_LIST) {
			musicListManager.setupDialog(this, REQUEST_CHOOSE_MUSIC);
		}

		super.onPrepareDialog(id, dialog, args);
	}

	@Override
	protected void onResume() {
		super.onResume();

		for(AbstractAdManager adManager : hdAdManagers) {
			adManager.onResume();
		}

		for(AbstractAdManager adManager : watermarkAdManagers) {
			adManager.onResume();
		}

		if (goToMenuController != null) {
			goToMenuController.resumeAd();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		FrameChooser.Save save = new FrameChooser.Save();
		save.moviePosition = this.moviePosition;
		save.startTimeMs = startTimeMs;
		save.endTimeMs = endTimeMs;
		save.showedFrameTimeMs = showedFrameTimeMs;
		save.sourceVideoResolutionWidth = sourceResolution != null ? sourceResolution.x : null;
		save.sourceVideoResolutionHeight = sourceResolution != null ? sourceResolution.y : null;
		save.sourceVideoRotation = sourceRotation;
		save.durationMs = durationMs;
		save.savedScreenOrientation = savedScreenOrientation;
		save.nextHintIndex = nextHintIndex;
		save.optionsData = optionsData;
		save.videoPlayerIntent = pendingIntent;
		save.goToMenuDialogShowing = goToMenuController != null && goToMenuController.isDialogShowing();
		outState.putSerializable(FrameChooser.SAVE_STATE_KEY, save);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!isSaveTaskRunning()) {
			boolean sourceVideoExists = !TextUtils.isEmpty(sourceFilePath) && new File(sourceFilePath).exists();
			// log state of file
			getAppLogger().log("FrameChooser onStart sourceVideoExists=" + sourceVideoExists);
			if (!sourceVideoExists) {
				showSourceMissingError();
			}
		}
		if (isSaveTaskRunning() && screenWasOn) {
			startExamplePlayback();
		}

		if (previewPlayer != null) {
			previewPlayer.setPlayWhenReady(false);
		}

		if (pendingIntent != null) {
			getVideoApp().setSkipNextAppOpen(true);
			startActivityForResult(pendingIntent, REQUEST_VIDEO_PLAYER);
			pendingIntent = null;
		}
	}

	/**
	 * Clearing the static task makes isSaveTaskRunning false. The hint loop is stopped and reset
	 * so the next save starts from the first hint.
	 */
	public void onSaveTaskFinished() {
		getVideoApp().sendEvent("finished_saveTask");
		currentEditorTask = null;
		dismissCancelDialog();
		hintHandler.removeMessages(0);
		nextHintIndex = INITIAL_HINT_INDEX;
	}

	/**
	 * The flag is persisted, then the open options dialog is told so it can reflect the unlock.
	 */
	protected void unlockHd() {
		UsageStore.setHdAdUnlocked(this, true);

		if(optionsDialog != null) {
			optionsDialog.setHdUnlocked(true);
		}
	}

	/**
	 * The same runnable is passed for both permission outcomes, so saving proceeds either way. The
	 * options dialog is shown first only when the HD promo is enabled.
	 */
	protected void startSaveFlow() {
		if (!isSaveTaskRunning()) {
			Runnable afterPermissionGranted = new Runnable() {
				@Override
				public void run() {
					if (isHdPromoEnabled()) {
						showDialog(DIALOG_OPTIONS);
					} else {
						startSave();
					}
				}
			};
			requestWriteExternalPermissionOrRun(afterPermissionGranted, afterPermissionGranted);
		}
	}

	/**
	 * The toast is shown and the activity finishes; callers continue running until the finish
	 * takes effect.
	 */
	protected void showDurationError() {
		Toast.makeText(this, AppResources.StringResources.video_duration_error, Toast.LENGTH_LONG).show();
		finish();
	}

	protected void showSourceMissingError() {
		Toast.makeText(this, AppResources.StringResources.source_video_missing, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Persists the unlock and immediately hides the watermark through updateWatermarkVisibility.
	 */
	protected void unlockWatermark() {
		UsageStore.setWatermarkAdUnlocked(this, true);
		updateWatermarkVisibility();
	}

	/**
	 * Resumes at moviePosition and loops through the completion listener; any exception is logged
	 * and reported as false.
	 */
	protected boolean startExamplePlayback() {
		try {
			exampleVideoView.setVideoPath(getExampleVideoPath());
			exampleVideoView.seekTo(moviePosition);
			exampleVideoView.setOnErrorListener(createErrorListener(exampleVideoView));
			exampleVideoView.setOnCompletionListener(createCompletionListener(exampleVideoView));
			exampleVideoView.start();
		} catch (Exception e) {
			Log.e(TAG, "Playing example video has failed", e);
			return false;
		}

		return true;
	}

	/**
	 * Nulling the field turns later seekPreview calls into no-ops.
	 */
	protected void releasePlayer() {
		if (previewPlayer != null) {
			previewPlayer.release();
			previewPlayer = null;
		}
	}

	/**
	 * Order: the UI switches to preview, the task is created from the current options, wired to
	 * the listener and progress bar, then started, and only then are playback and the orientation
	 * lock applied.
	 */
	protected void startSave() {
		getVideoApp().sendEvent("started_saveTask");
		progressBar.setProgress(0);
		setPreviewMode(true);

		prepareForSave();
		currentEditorTask = createEditorTask();
		currentEditorTask.setListener(new EditorTask.ProcessListener() {
			public void onCompleted(Uri uri, boolean storedInternally, File thumbFile, final Object logData) {
				launchVideoPlayer(uri, storedInternally, thumbFile, logData);
				onSaveTaskFinished();
				restoreOrientation();
			}

			public void onFailed(final Object logData) {
				// cancelRequested must be read before onSaveTaskFinished nulls currentEditorTask;
				// afterwards the task is no longer reachable.
				EditorTask task = currentEditorTask;
				final boolean cancelRequested = task != null ? task.isCancelRequested() : false;
				onSaveTaskFinished();
				// A user cancel returns quietly to the picker; any other failure shows the result
				// dialog, which finishes the activity.
				if (cancelRequested) {
					restoreOrientation();
					try {
						exampleVideoView.stopPlayback();
					} catch (Exception e) {
					}
					setPreviewMode(false);
				} else {
					showResultDialog(logData);
				}
			}
		});
		currentEditorTask.setProgressBar(progressBar);
		currentEditorTask.execute();
		startExamplePlayback();
		initOrientation();

		// The unlocks are reset after createEditorTask has read them, so a rewarded unlock covers
		// exactly one save. The options dialog is updated only when HD was in use through an ad
		// unlock.
		UsageStore.incrementProcessedMoviesCount(this);
		if (optionsDialog != null && optionsData.hdEnabled && UsageStore.isHdAdUnlocked(this)) {
			optionsDialog.setHdUnlocked(false);
		}

		UsageStore.setHdAdUnlocked(this, false);
		UsageStore.setWatermarkAdUnlocked(this, false);
	}

	/**
	 * Shows the first manager that has an ad available; only a granted reward unlocks HD.
	 */
	protected void showHdAd() {
		AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "hd") {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				unlockHd();
			}
		}, hdAdManagers.toArray(new AbstractAdManager[]{}));
	}

	protected void showWatermarkAd() {
		AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), "watermark") {
			@Override
			public void onRewardGranted(IAdManager adManager) {
				unlockWatermark();
			}
		}, watermarkAdManagers.toArray(new AbstractAdManager[]{}));
	}

	@Override
	protected void onProDialogDismissed(ProDialog dialog) {
		super.onProDialogDismissed(dialog);

		// The pending flag is consumed by every dismissal, whether or not the promo dialog is
		// shown.
		if (watermarkPromoPending && shouldShowWatermarkAd() && hasReadyWatermarkAd()) {
			showDialog(DIALOG_WATERMARK_PROMO);
		}
		watermarkPromoPending = false;
	}

	/**
	 * Returning true marks the error as handled, so VideoView shows no error dialog of its own.
	 */
	protected MediaPlayer.OnErrorListener createErrorListener(final VideoView videoView) {
		return new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		};
	}

	/**
	 * mp is null when called from the ExoPlayer listener. The stored frame is shown again now that
	 * the player can render.
	 */
	protected void onPlayerReady(MediaPlayer mp) {
		this.firstFrameReady = true;
		showFrame(showedFrameTimeMs);
	}

	/**
	 * Only a failure before any frame was ready ends the activity; the isFinishing check avoids a
	 * second toast and finish.
	 */
	protected boolean onExampleError(int what, int extra) {
		if (!firstFrameReady && !isFinishing()) {
			showDurationError();
		}
		return true;
	}

	/**
	 * thumbFile must be non-null. In the background the intent is kept in pendingIntent; onStart
	 * launches it, and onSaveInstanceState carries it across recreation.
	 */
	public void launchVideoPlayer(Uri uri, boolean storedInternally, File thumbFile, final Object logData) {
		Intent videoPlayerIntent = ((VideoLibraryApp) getApplication()).createVideoPlayerIntent();
		videoPlayerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// All extras from this activity's intent are copied, so the player receives the same
		// source information plus the result URI and thumbnail path.
		videoPlayerIntent.putExtras(getIntent());

		VideoPlayer.putVideoExtras(videoPlayerIntent, uri, storedInternally, thumbFile.getAbsolutePath());
		videoPlayerIntent.putExtra(FrameChooser.ALLOW_FRAME_CHOOSING_EXTRA, true);
		if (Util.isAppInForeground()) {
			startActivityForResult(videoPlayerIntent, REQUEST_VIDEO_PLAYER);
		} else {
			pendingIntent = videoPlayerIntent;
		}
		getVideoApp().sendEvent("opened_VideoPlayer_processing");
	}

	/**
	 * Reading the field into a local avoids acting on a player that releasePlayer has already
	 * nulled.
	 */
	protected void seekPreview(int timeMs) {
		com.google.android.exoplayer2.ExoPlayer player = previewPlayer;
		if (player != null) {
			player.seekTo(timeMs);
		}
	}

	/**
	 * Hook returning false here, which disables the HD options dialog and HD ads; subclasses
	 * override it to enable them.
	 */
	protected boolean isHdPromoEnabled() {
		return false;
	}

	protected boolean isWatermarkPromoEnabled() {
		return false;
	}

	protected AlertDialog createResultDialog(final Object logData) {
		// The reinstall variant is chosen only when the app was not installed from Google Play and
		// the FFmpeg binary is unavailable.
		boolean showFilepicker = !Util.isAppInstalledFromGooglePlay(FrameChooser.this) && !FFmpegManager.isBinaryAvailable(FrameChooser.this);

		String errorMsg = getString(AppResources.StringResources.process_failed);
		if (showFilepicker) {
			errorMsg = getString(AppResources.StringResources.process_failed_reinstall);

			errorMsg += "\n\n" + getString(AppResources.StringResources.process_failed_reinstall_hint, getString(AppResources.StringResources.process_failed_reinstall_button));
		}

		AlertDialog dlg = new AlertDialog.Builder(FrameChooser.this).create();

		// Not cancelable, so the user must press a button, and every button finishes the activity.
		dlg.setCancelable(false);
		dlg.setTitle(AppResources.StringResources.process_failed_title);
		dlg.setMessage(errorMsg);

		if (showFilepicker) {
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(AppResources.StringResources.process_failed_reinstall_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The store page opened uses the string that AdTestChecker returns for the
					// app's values.
					Integer[] values = getVideoApp().getAdTestValues();
					String appPackageName = new AdTestChecker(values).decode(values);
					NetHelper.showPage(FrameChooser.this, "market://details?id=" + appPackageName);

					FrameChooser.this.finish();
				}
			});

			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FrameChooser.this.finish();
				}
			});
		} else {
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					FrameChooser.this.finish();
				}
			});
		}
		return dlg;
	}

	/**
	 * Restarts the example video from 0 each time it completes, so it loops for the whole save.
	 */
	protected MediaPlayer.OnCompletionListener createCompletionListener(final VideoView exampleVideoView) {
		return new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				exampleVideoView.seekTo(0);
				exampleVideoView.start();
			}
		};
	}

	protected int getMaxDurationMs() {
		return MAX_DURATION_MS;
	}
}
