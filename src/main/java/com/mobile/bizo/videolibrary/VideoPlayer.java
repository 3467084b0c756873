/*
 * Plays one video in an activity through ExoPlayer with a custom controller, and lets the user
 * share it, open it in another player app, delete it or, for an internal video, save it through a
 * background task. onCreate reads the extras written by putVideoExtras or the restored Save, wires
 * the views and calls setupPlayer, whose listener attaches the controller on the first ready state
 * and polls to preload interstitials near the end. When playback ends, onPlaybackEnded may run a
 * short countdown that leads to showAdThenFinish and then finishOrHideControls. onPause stores
 * whether the video was playing and where, and onResume seeks back and restarts from those fields.
 */
package com.mobile.bizo.videolibrary;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoListener;
import com.mobile.bizo.ads.AbstractAdManager;
import com.mobile.bizo.ads.AdHelper;
import com.mobile.bizo.ads.AdManager;
import com.mobile.bizo.ads.EventLoggingAdCallback;
import com.mobile.bizo.ads.IAdManager;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.common.ShareHelper;
import com.mobile.bizo.key.KeyTaskListener;
import com.mobile.bizo.key.KeyTaskManager;
import com.mobile.bizo.key.KeyTaskResult;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitButton;
import com.mobile.bizo.widget.TextFitTextView;

import androidx.arch.core.util.Function;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class VideoPlayer extends BaseActivity implements PlayerControllerView.PlayerControllerListener
{
	public static final String frameRechoosingKey = "frame_rechoosing";
	
	/**
	 * Counts fresh creations of this screen across instances: it starts at -1, so the first
	 * onCreate without saved state makes it 0, and a recreated instance takes it back from Save.
	 */
	protected static int entryCount = -1;
	/**
	 * Static so a save still running when the activity is recreated can be reattached in onCreate;
	 * it is non-null from saveInternalVideo until the task manager's onResult clears it, and while
	 * set it blocks a second save and keeps the pro banner from showing.
	 */
	protected static SaveInternalVideoTask saveTask = null;
	
	/**
	 * Runs and tracks the background save task
	 */
	protected KeyTaskManager saveTaskManager;

	/**
	 * Uri of video
	 */
	private static final String videoUriKey = "videoUri";
	/**
	 * Replaced by the saved file's uri when the save task succeeds, which is why it is stored in
	 * the instance state as well as the extras.
	 */
	protected Uri videoUri;

	/**
	 * Path to video thumbnail, may be null if not available
	 */
	private static final String thumbPathKey = "thumbPath";
	protected String thumbPath;
	
	/**
	 * Indicates if {@link #videoUri} points to an internal video
	 */
	private static final String internalVideoKey = "internalVideo";
	/**
	 * Switched to false after a successful save; it decides the save controls, the player-app
	 * buttons, the feedback panel, the banner and whether onResume saves instead of playing.
	 */
	protected boolean internalVideo;
	
	/**
	 * Indicates if the video was opened from the gallery
	 */
	private static final String fromGalleryKey = "fromGallery";
	protected boolean fromGallery;
	
	/**
	 * Bundle key for the Save object written in onSaveInstanceState.
	 */
	protected static final String saveStateKey = "videoPlayerSave";
	/**
	 * Ids for the managed dialogs built in onCreateDialog and opened with showDialog.
	 */
	protected static final int infoDialogId = 914;
	protected static final int confirmDeleteDialogId = 915;
	protected static final int appMissingDialogId = 916;
	
	/**
	 * Results with this code show the unsaved-video hint in onActivityResult while the video is
	 * still internal.
	 */
	protected static final int shareRequestCode = 297;
	protected static final int playerAppRequestCode = 298;
	protected static final int unusedRequestCode = 2;
	protected static final int intentRequestCode = 317;
	protected static final String youtubePackage = "com.google.android.youtube";
	
	/**
	 * Set once the player reaches the ended state and cleared by start or seekTo; while set, the
	 * reported position is the full duration and onPause stores 0 so a resume starts over.
	 */
	protected boolean playbackEnded;
	/**
	 * Whether playback should continue on resume; written by onPause from playWhenReady and
	 * restored from Save.
	 */
	protected boolean moviePlaying;
	protected int moviePosition;
	
	/**
	 * Set to the result of showing an interstitial, so at most one is shown per screen, including
	 * across recreation through Save.
	 */
	protected boolean adShowed;
	
	/**
	 * Set by the player's error callback; once set, canShowAds returns false.
	 */
	protected boolean playerError;
	
	/**
	 * Countdown dialog built in showCountdown; while it shows, no second countdown starts and the
	 * pro banner stays hidden.
	 */
	protected AlertDialog progressDialog;
	
	protected FrameLayout anchorView;
	
	protected TextFitButton playButton;
	protected TextFitButton shareButton;
	
	protected ViewGroup saveContainer;
	protected TextFitButton saveButton;
	
	protected View overlayView;
	
	protected PlayerView playerView;
	/**
	 * Created anew in each setupPlayer and released in onDestroy or on a normal back press.
	 */
	protected SimpleExoPlayer exoPlayer;
	protected PlayerControllerView controllerView;
	
	protected ViewGroup playerContainer;
	protected ViewGroup rootContainer;
	
	/**
	 * Orientation restored after the countdown; prepareOrientationLock fills it.
	 */
	protected int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	protected ViewGroup feedbackContainer;
	protected TextView feedbackTitle;
	protected ViewGroup goodFeedbackView;
	protected ViewGroup neutralFeedbackView;
	protected ViewGroup badFeedbackView;
	protected TextFitTextView goodLabel;
	protected TextFitTextView neutralLabel;
	protected TextFitTextView badLabel;
	protected TextView feedbackMessage;
	protected Button rateButton;
	protected ImageView closeFeedbackButton;
	/**
	 * Set by the close button and kept in Save so the feedback panel stays hidden after
	 * recreation.
	 */
	protected boolean feedbackClosed;
	/**
	 * Package of the player app last opened; onActivityResult reports its return to
	 * PlayerAppHelper and clears it, and the app-missing dialog launches it.
	 */
	protected String lastPlayerAppPackage;

	/**
	 * Main-thread handler that runs the end-of-video ad preload poll; onDestroy clears its queue.
	 */
	protected Handler handler;

	/**
	 * Starts empty and is replaced in startAdsSession, so the lifecycle loops over it do nothing
	 * until then.
	 */
	protected List<AbstractAdManager> adManagers = new ArrayList<AbstractAdManager>();
	protected ViewGroup topContainer;
	protected ViewGroup adViewContainer;
	protected AdView facebookAdView;

	/**
	 * Primary and secondary app choices from the controller both go through openPlayerApp.
	 */
	@Override
	public void onPlayerAppSelected(PlayerControllerView.PlayerApp app) {
		openPlayerApp(app);
	}

	@Override
	public void onSecondaryPlayerAppSelected(PlayerControllerView.PlayerApp app) {
		openPlayerApp(app);
	}

	/**
	 * Builds the interstitial managers under the keys fb, admob and unity, each disabled for
	 * full-version users, and returns them in the order AdHelper should try them.
	 */
	protected List<AbstractAdManager> createAdManagers() {
		List<AbstractAdManager> result = new ArrayList<>();

		// Return empty list to disable ads in videolibrary
		if (!FirebaseHelper.getFCMBoolean(this, "video_player_ads_enabled", true)) {
			return result;
		}

		// Insertion order gives the default priority: fb, then admob, then unity.
		LinkedHashMap<String, AbstractAdManager> adManagers = new LinkedHashMap<>();

		// Facebook
		if (AppLibraryActivity.isUserAdult(this) && getVideoApp().isFacebookAdsEnabled()) {
			// Gallery and save flows use separate placement ids.
			final String facebookId = fromGallery ? getVideoApp().getFacebookGalleryInterstitialId() : getVideoApp().getFacebookSaveInterstitialId();
			adManagers.put("fb", new FacebookAdManager(this, facebookId) {
				
				@Override
				protected boolean isAdsEnabled() {
					return !UsageStore.isFullVersion(VideoPlayer.this);
				}
			});
		}

		// Admob
		final boolean focusAdMob;
		String admobId = getVideoApp().getInterstitialId();
		// From the gallery, the delayed interstitial id is used only when delayed ads are enabled.
		// If that leaves the id empty, the interstitial id is used instead and focusAdMob becomes
		// true. Outside the gallery, the interstitial id is used with focusAdMob true.
		if (fromGallery) {
			if (isDelayedAdsEnabled()) {
				admobId = getVideoApp().getDelayedInterstitialId();
			} else {
				admobId = null;
			}
			if (!TextUtils.isEmpty(admobId)) {
				focusAdMob = false;
			} else {
				admobId = getVideoApp().getInterstitialId();
				focusAdMob = true;
			}
		} else {
			focusAdMob = true;
		}
		if (!TextUtils.isEmpty(admobId)) {
			adManagers.put("admob", new AdManager(this, admobId, null, focusAdMob) {
				@Override
				protected boolean isAdsEnabled() {
					return !UsageStore.isFullVersion(VideoPlayer.this);
				}
			});
		}

		// Unity
		if (!TextUtils.isEmpty(getVideoApp().getUnityGameId())) {
			final String unityId = (fromGallery ?
					getVideoApp().getUnityGalleryPlacementId() :
					getVideoApp().getUnitySavePlacementId()
			);
			adManagers.put("unity", new UnityAdManager(this, unityId) {
				@Override
				protected boolean isAdsEnabled() {
					return !UsageStore.isFullVersion(VideoPlayer.this);
				}
			});
		}
                
		// The remote list picks and orders managers by key. Example: "unity, fb" yields unity then
		// fb and drops admob; an unknown key, or a repeated one whose first match already removed
		// it from the map, finds nothing and is skipped.
		if (getVideoApp().isFirebaseRemoteConfigEnabled()) {
			// Check if specific ad is specified
			String adsStr = FirebaseHelper.getFCMString(this, "video_player_ads", null);
									
			String[] ads = !TextUtils.isEmpty(adsStr) ? adsStr.split(",") : new String[]{};
                        
			int len = ads.length;
			for (int i = 0; i < len; i++) {
				AbstractAdManager ad = adManagers.remove(ads[i].trim());

				if (ad != null)
					result.add(ad);
			}
		}

		// If no key matched, or remote config is off, every built manager is used in insertion
		// order.
		if (result.isEmpty()) {
			result.addAll(adManagers.values());
		}
		
		return result;
	}

	/**
	 * Reads the orientation declared for this activity's component in the manifest.
	 */
	protected int getActivityOrientation() {
		try {
			return getPackageManager().getActivityInfo(
					new ComponentName(this, getClass()),
					PackageManager.GET_META_DATA).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	protected boolean prepareOrientationLock() {
		// The value restored later is the orientation declared in the manifest for this activity.
		// It falls back to unspecified when that entry is not found.
		savedOrientation = getActivityOrientation();

		// Keeps the screen in its current orientation until restoreOrientation runs after the
		// countdown.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

		return true;
	}

	/**
	 * Shows the play button when not hidden; does nothing if either button is missing from the
	 * layout.
	 */
	protected void setButtonsHidden(boolean hidden) {
		if (playButton != null && shareButton != null) {
			if (hidden) {
				playButton.setVisibility(View.GONE);
				shareButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * After the end it reports the full duration so the controller's progress stays at the end.
	 */
	@Override
	public int getCurrentPosition() {
		return playbackEnded ? getDuration() : (int) exoPlayer.getCurrentPosition();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getDuration() {
		return (int) exoPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// Ended playback always counts as not playing.
		if (playbackEnded) {
			return false;
		}
		return exoPlayer.isPlaying();
	}

	/**
	 * Pausing also brings back the play button; the null check lets it run before setupPlayer has
	 * built a player.
	 */
	@Override
	public void pause() {
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}
		setButtonsHidden(false);
	}

	@Override
	public void start() {
		playbackEnded = false;
		// Restart from the beginning once playback has ended
		if (exoPlayer.getPlaybackState() == Player.STATE_ENDED) {
			exoPlayer.seekTo(0L);
		}
		exoPlayer.setPlayWhenReady(true);
		controllerView.show();
		setButtonsHidden(true);
	}

	@Override
	public void seekTo(int pos) {
		// Any seek leaves the ended state, so position reporting comes from the player again.
		playbackEnded = false;
		exoPlayer.seekTo(pos);
	}

	@Override
	public boolean canPause() {
		return true;
	}

	/**
	 * An ad may show only once, never after a player error and never for full-version users.
	 */
	protected boolean canShowAds() {
		return !adShowed && !playerError && !UsageStore.isFullVersion(this);
	}

	/**
	 * Feedback needs remote config and its flag on, and the panel not closed in this screen.
	 */
	protected boolean shouldShowFeedback() {
		if (!getVideoApp().isFirebaseRemoteConfigEnabled() || feedbackClosed) {
			return false;
		}
		return FirebaseHelper.getFCMBoolean(this, "player_feedback_enabled", false);
	}

	/**
	 * With this remote flag on, the interstitial moves from the end of playback to the back press,
	 * and finishOrHideControls then closes the screen.
	 */
	protected boolean shouldShowExitAd() {
		if (!getVideoApp().isFirebaseRemoteConfigEnabled()) {
			return false;
		}
		return FirebaseHelper.getFCMBoolean(this, "player_ad_on_exit", false);
	}

	/**
	 * True if at least one manager has an ad loaded; with an empty list it is false, so no
	 * countdown starts.
	 */
	protected boolean isAnyAdReady() {
		for (AbstractAdManager adManager : adManagers) {
			if (adManager.isAdReady()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * getPackageInfo throws for a missing package, which leaves installed false.
	 */
	protected boolean isYoutubeInstalled() {
		boolean installed = false;
		try {
			getPackageManager().getPackageInfo(youtubePackage, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	@Override
	public void showDeleteDialog() {
		// Pauses first so the video does not run behind the confirmation dialog.
		pause();
		showDialog(confirmDeleteDialogId);
	}
	
	/**
	 * The save controls appear only for internal videos, and this runs again after a successful
	 * save to hide them.
	 */
	protected void updateSaveButton() {
		if (saveContainer != null) {
			saveContainer.setVisibility(internalVideo ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Both player-app buttons show only for non-internal videos with controls enabled; INVISIBLE
	 * keeps their space in the controller layout.
	 */
	protected void updateControlButtons() {
		if(controllerView != null) {
			controllerView.setApp0Visibility((!internalVideo && isControlsEnabled()) ? View.VISIBLE : View.INVISIBLE);
			controllerView.setApp1Visibility((internalVideo || !isControlsEnabled()) ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	/**
	 * Hook returning true here; an override returning false hides the player-app buttons.
	 */
	protected boolean isControlsEnabled() {
		return true;
	}

	protected boolean isSimpleMode() {
		return false;
	}
	
	/**
	 * Builds the player with the controller closed and collapsed.
	 */
	protected void initPlayer() {
		setupPlayer(false, false);
	}

	/**
	 * Creates a new ExoPlayer for videoUri and binds it to the view; the two flags restore the
	 * controller's shown and expanded state once the video is first ready.
	 */
	protected void setupPlayer(final boolean controllerShowing, final boolean controllMoreOpened) {
		playerView = (PlayerView) findViewById(AppResources.IdResources.player_view);
		
		exoPlayer = new SimpleExoPlayer.Builder(this).build();
		
		exoPlayer.addVideoListener(new VideoListener() {

			@Override
			public void onVideoSizeChanged(int width, int height, final int unappliedRotationDegrees,
					float pixelWidthHeightRatio) {
				// Every size report refits the view to its parent.
				resizeVideo(width, height);
			}
		});

		exoPlayer.addListener(new Player.EventListener() {
			
			// Listener-local flags: rendered makes the first-ready setup run once per player, and
			// ended makes the end handling run once per ending.
			boolean rendered = false;
			boolean ended = false;
			
			@Override
			public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
				if (playbackState == Player.STATE_READY) {
					if (!rendered) {
						// The controller is attached only after the media is prepared, so its
						// duration and position calls read a loaded video.
						controllerView.setMediaPlayer(VideoPlayer.this);
						controllerView.setAnchorView(anchorView);
						setBannerView(controllerView.getGoProButton());

						if (controllMoreOpened) {
							controllerView.setMoreOpened(true);
						}

						if (controllerShowing) {
							controllerView.show();
						}

						// Polls every second until 8 seconds or less remain, then preloads only
						// the AdManager instances and stops reposting. Example: with a 60000 ms
						// video, loading happens once the position reaches 52000 ms; a video of
						// 8000 ms or less loads on the first run.
						handler.post(new Runnable() {

							@Override
							public void run() {
								if (getCurrentPosition() + 8000 >= getDuration() && !isFinishing()) {
									for (AbstractAdManager adManager : adManagers) {
										if (adManager instanceof AdManager) {
											adManager.loadAd();
										}
									}
								} else {
									handler.postDelayed(this, 1000);
								}
							}
						});

						rendered = true;
					}
				}

				// Becoming ready again after a replay rearms the end handling.
				if (playbackState == Player.STATE_READY) {
					ended = false;
				}

				if (playbackState == Player.STATE_ENDED) {
					if (!ended) {
						ended = true;
						// Pause returns the play button before the ended flag is set and
						// onPlaybackEnded decides on the ad.
						pause();
						playbackEnded = true;

						controllerView.setAutoHideDelay(0);

						onPlaybackEnded();
					}
				}
			}

			@Override
			public void onPlayerError(ExoPlaybackException error) {
				// A failed video blocks ads through canShowAds.
				playerError = true;
			}
		});
		
		DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "-");  
		ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
				.createMediaSource(videoUri);
		
		exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
		// Seeks snap to the nearest sync frame rather than an exact position.
		exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
		exoPlayer.prepare(mediaSource);
		
		playerView.setPlayer(exoPlayer);   	
	}
	
	/**
	 * Fits the video inside the parent while keeping its aspect ratio. Example: a 1080x1920 parent
	 * and a 1920x1080 video give ratios 0.5625 and 1.78, so the view becomes 1080x607. Returns
	 * false and leaves the layout as is when any size is still zero, such as before the parent is
	 * laid out.
	 */
	protected boolean resizeVideo(int width, int height) {
		int containerWidth = ((View)playerView.getParent()).getWidth();
		int containerHeight = ((View)playerView.getParent()).getHeight();

		if (width > 0 && height > 0 && containerWidth > 0 && containerHeight > 0) {
			float videoWidth = (float) width;
			float videoHeight = (float) height;

			float scaleRatio = Math.min(containerWidth / videoWidth, containerHeight / videoHeight);

			ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
			layoutParams.width = (int) (scaleRatio * videoWidth);
			layoutParams.height = (int) (scaleRatio * videoHeight);

			playerView.setLayoutParams(layoutParams);

			return true;
		}

		return false;
	}

	/**
	 * The countdown starts only when no countdown dialog is already up, ads are allowed, one is
	 * loaded and the ad is not reserved for the back press.
	 */
	protected void onPlaybackEnded() {
		controllerView.setAutoHideDelay(0);
		setButtonsHidden(false);
		boolean dialogShowing = progressDialog != null && progressDialog.isShowing();
		if (!dialogShowing && canShowAds() && isAnyAdReady() && !shouldShowExitAd()) {
			showCountdown();
		}
	}

	/**
	 * In exit-ad mode it closes the screen; otherwise it hides the controller, brings back the
	 * play button and dismisses the countdown dialog.
	 */
	protected void finishOrHideControls() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing() && shouldShowExitAd()) {
					finish();
					return;
				}

				if (!isFinishing() && controllerView != null) {
					try {
						controllerView.hide();

						controllerView.setAutoHideDelay(0);

						setButtonsHidden(false);

						dismissDialog();
					} catch (NullPointerException e) {
						// Activity is for sure finished.
					}
				}
			}
		});
	}

	/**
	 * Tries the managers in list order through AdHelper; the placement name labels the logged
	 * events. Returns whether an ad showed, and the close callback then runs finishOrHideControls.
	 */
	protected boolean showAdThenFinish() {
		if (canShowAds()) {
			String placement = fromGallery ? "playerGallery" : "playerSave";
			adShowed = AdHelper.showFirstAvailableAd(new EventLoggingAdCallback(getApplicationContext(), placement) {
				@Override
				public void onAdClosed(IAdManager adManager) {
					super.onAdClosed(adManager);
					finishOrHideControls();
				}
			}, adManagers.toArray(new AbstractAdManager[0]));
			return adShowed;
		} else {
			return false;
		}
	}

	protected void restoreOrientation() {
		setRequestedOrientation(savedOrientation);
	}

	/**
	 * Counts down about two seconds in 500 ms steps before the ad. remaining starts at 1.5 and
	 * drops 0.5 per tick, so the label reads 2, 1, 1, 0, 0 and the tick at -0.5, about 2000 ms in,
	 * tries the ad. It is a one-element array because the Runnable can only capture effectively
	 * final locals.
	 */
	protected void showCountdown() {
		prepareOrientationLock();

		final Float[] remaining = { 1.5f };

		final TextView label = new TextView(this);
		label.setText(String.valueOf(Math.round(remaining[0])));
		label.setTextColor(Color.WHITE);
		label.setGravity(Gravity.CENTER);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels)
				* 0.1f);
		progressDialog = new AlertDialog.Builder(this).setTitle(getString(AppResources.StringResources.ad_countdown_title)).setView(label)
				.setCancelable(false).show();

		final Handler countdownHandler = new Handler();
		countdownHandler.post(new Runnable() {

			@Override
			public void run() {
				// Ticks stop without reposting once the activity is finishing or destroyed.
				boolean show = !isFinishing() && !isDestroyed();

				if (show) {
					label.setText(String.valueOf(Math.round(remaining[0])));

					if (remaining[0] < 0) {
						// No ad means the controls are reset right away; a shown ad gets a second
						// reset after 2000 ms besides the one from onAdClosed.
						if (!showAdThenFinish()) {
							finishOrHideControls();
						} else {
							countdownHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									finishOrHideControls();
								}
							}, 2000);
						}
						// The orientation lock is lifted as soon as the ad step runs, whichever
						// branch was taken.
						restoreOrientation();
					} else {
						countdownHandler.postDelayed(this, 500);
					}

					remaining[0] -= 0.5f;
				}
			}
		});
	}
	
	/**
	 * Sends the video to any app that accepts the MIME type through a system chooser, with the
	 * share message as text.
	 */
	protected void shareVideoChooser(final String type) {
		launchShare(type, new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType(type);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_TEXT, getShareMessage());

				return Intent.createChooser(shareIntent, getString(AppResources.StringResources.share_video_chooser_title));
			}
		});
	}

	protected String getShareMessage() {
		return getString(AppResources.StringResources.share_video_message);
	}

	@Override
	public void shareToGeneric() {
		shareVideoChooser("video/*");
	}
	
	/**
	 * Each target-specific share builds its intent with ShareHelper; a null intent opens the store
	 * page for that package, and launchShare then starts nothing.
	 */
	@Override
	public void shareToYoutube() {
		launchShare("video/*", new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = ShareHelper.getShareToYoutube(getApplicationContext(), uri,
						getShareMessage(), null);
				if (shareIntent == null) {
					openMarket("com.google.android.youtube");
				}
				return shareIntent;
			}
		});
	}

	@Override
	public void shareToFacebook() {
		launchShare("video/*", new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = ShareHelper.getShareToFacebook(getApplicationContext(), uri, null,
						getShareMessage(), "video/*");
				if (shareIntent == null) {
					openMarket("com.facebook.katana");
				}
				return shareIntent;
			}
		});
	}

	@Override
	public void shareToTikTok() {
		launchShare("video/*", new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = ShareHelper.getShareToTikTok(getApplicationContext(), uri);
				if (shareIntent == null) {
					openMarket("com.zhiliaoapp.musically");
				}
				return shareIntent;
			}
		});
	}

	/**
	 * Shares straight to the package fixed in the intent, using intentRequestCode, so the unsaved
	 * hint in onActivityResult does not show. Internal videos with a file path are scanned first,
	 * and a scan without a uri falls back to a file uri; nothing starts if no activity resolves
	 * the intent.
	 */
	protected void shareVideo() {
		final Function<Uri, Intent> intentFactory = new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.setPackage("com.google.android.youtube");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.putExtra(Intent.EXTRA_TITLE, getShareTitle());
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getShareTitle() + "  " + getString(AppResources.StringResources.share_video_message));
				shareIntent.putExtra(Intent.EXTRA_TEXT, getShareTitle());
				return shareIntent;
			}
		};

		final String path = FileHelper.getPathFromUri(VideoPlayer.this, videoUri);
		Intent shareIntent;
		if (!internalVideo || TextUtils.isEmpty(path)) {
			shareIntent = intentFactory.apply(videoUri);
			if (ShareHelper.canResolveActivity(this, shareIntent)) {
				startActivityForResult(shareIntent, intentRequestCode);
			}
		} else {
			MediaScannerConnection.scanFile(VideoPlayer.this, new String[] { path }, new String[] { "video/*" },
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							if (uri == null) {
								uri = Uri.fromFile(new File(path));
							}
							Intent shareIntent = intentFactory.apply(uri);
							if (ShareHelper.canResolveActivity(VideoPlayer.this, shareIntent)) {
								startActivityForResult(shareIntent, intentRequestCode);
							}
						}
					});
		}
	}

	@Override
	public void shareToInstagram() {
		launchShare("video/*", new Function<Uri, Intent>() {
			@Override
			public Intent apply(Uri uri) {
				Intent shareIntent = ShareHelper.getShareToInstagram(getApplicationContext(), uri, null,
						getShareMessage(), "video/*");
				if (shareIntent == null) {
					openMarket("com.instagram.android");
				}
				return shareIntent;
			}
		});
	}
	
	/**
	 * Turns the video into a shareable uri and starts the factory's intent with shareRequestCode.
	 * A file path is scanned so the media store can supply a content uri; if the scan gives none,
	 * FileProvider builds one with the package name plus ".shareprovider" as authority. Without a
	 * path the original uri is passed on. A null intent from the factory starts nothing.
	 */
	protected void launchShare(final String type, final Function<Uri, Intent> shareIntentFactory) {
		final String path = FileHelper.getPathFromUri(VideoPlayer.this, videoUri);
		if (!TextUtils.isEmpty(path)) {
			MediaScannerConnection.scanFile(VideoPlayer.this, new String[] { path }, new String[] { type },
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {
							if (uri == null) {
								uri = FileProvider.getUriForFile(VideoPlayer.this, getPackageName()
										+ ".shareprovider", new File(path));
							}
							Intent shareIntent = shareIntentFactory.apply(uri);
							if (shareIntent != null) {
								startActivityForResult(shareIntent, shareRequestCode);
							}
						}
					});
		} else {
			Intent shareIntent = shareIntentFactory.apply(videoUri);
			if (shareIntent != null) {
				startActivityForResult(shareIntent, shareRequestCode);
			}
		}
	}

	/**
	 * Empty title here; shareVideo puts it in the title, subject and text extras.
	 */
	protected String getShareTitle() {
		return "";
	}

	/**
	 * Pauses and remembers the package so its return can be reported. Returns false only for a
	 * null app; a missing app shows the dialog and returns true, and otherwise the result of
	 * PlayerAppHelper's launch is returned.
	 */
	protected boolean openPlayerApp(PlayerControllerView.PlayerApp playerApp) {
		if (playerApp == null) {
			return false;
		}
		if (exoPlayer != null) {
			exoPlayer.setPlayWhenReady(false);
		}
		lastPlayerAppPackage = playerApp.packageName;
		if (PlayerAppHelper.isAppInstalled(this, lastPlayerAppPackage)) {
			return PlayerAppHelper.launchPlayerApp(this, playerApp.packageName, videoUri,
					playerAppRequestCode);
		} else {
			showDialog(appMissingDialogId);
		}
		return true;
	}

	/**
	 * On a device with no store app the ActivityNotFoundException is swallowed and nothing
	 * happens.
	 */
	protected void openMarket(String app) {
		Uri marketUri = Uri.parse("market://details?id=" + app);
		Intent viewMarket = new Intent(Intent.ACTION_VIEW, marketUri);
		try {
			startActivity(viewMarket);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Shows the reply for the chosen rating, logs an event named after the enum constant (for
	 * example feedback_GOOD), turns the rate button into a rating action and marks only the chosen
	 * view as selected. Tapping rate records the click, which keeps the panel hidden on later
	 * screens.
	 */
	protected void applyFeedback(final FeedbackType feedback) {
		if (feedback == FeedbackType.GOOD) {
			feedbackMessage.setText(AppResources.StringResources.feedback_good_reply);
		} else if (feedback == FeedbackType.BAD) {
			feedbackMessage.setText(AppResources.StringResources.feedback_bad_reply);
		} else {
			feedbackMessage.setText(AppResources.StringResources.feedback_neutral_reply);
		}
		getVideoApp().sendEvent("feedback_" + feedback.name());
		rateButton.setText(AppResources.StringResources.feedback_rate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateApp(null);
				UsageStore.setPlayerFeedbackClicked(getApplicationContext(), true);
				getVideoApp().sendEvent("feedback_rate_" + feedback.name());
			}
		});
		feedbackTitle.setVisibility(View.GONE);

		goodFeedbackView.setSelected(feedback == FeedbackType.GOOD);
		badFeedbackView.setSelected(feedback == FeedbackType.BAD);
		neutralFeedbackView.setSelected(feedback == FeedbackType.NEUTRAL);

		if (preloader.isPrepared()) {
			preloader.launchRating(this);
		}
	}

	@Override
	protected void initContent() {
	}

	/**
	 * The pro banner may show only when no save is running and no countdown dialog is up; when the
	 * base allows it, playback pauses and moviePlaying is cleared.
	 */
	@Override
	public boolean isProDialogNotShowing() {
		// Don't show ProBanner if save operation or progress dialog are being shown
		if (saveTask != null || (progressDialog != null && progressDialog.isShowing())) {
			return false;
		}
		boolean result = super.isProDialogNotShowing();
		if (result) {
			moviePlaying = false;
			pause();
		}

		return result;
	}

	/**
	 * When the exit ad shows, the back press is consumed and the ad's close callback finishes the
	 * screen through finishOrHideControls; otherwise the screen goes back and the player is
	 * released.
	 */
	@Override
	public void onBackPressed() {
		boolean goBack = true;
		if (shouldShowExitAd()) {
			goBack = !showAdThenFinish();
		}

		if (goBack) {
			super.onBackPressed();
			exoPlayer.release();
		}
	}
	
	/**
	 * Any Throwable from dismiss is ignored.
	 */
	protected void dismissDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * adManagers is rebuilt before the base session start runs.
	 */
	@Override
	protected void startAdsSession() {
		adManagers = createAdManagers();

		super.startAdsSession();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout and container views are set before super.onCreate, so they already exist when
		// the base onCreate runs.
		setContentView(AppResources.LayoutResources.video_player);

		rootContainer = (ViewGroup) findViewById(AppResources.IdResources.player_root);
		playerContainer = (ViewGroup) findViewById(AppResources.IdResources.player_container);
		anchorView = (FrameLayout) findViewById(AppResources.IdResources.player_controller_anchor);
		topContainer = (ViewGroup) findViewById(AppResources.IdResources.player_top_container);
		adViewContainer = (ViewGroup) findViewById(AppResources.IdResources.player_ad_container);

		super.onCreate(savedInstanceState);

		handler = new Handler();

		// The extras come from putVideoExtras or createIntent.
		Bundle intentExtras = getIntent().getExtras();

		videoUri = intentExtras.getParcelable(videoUriKey);
		thumbPath = intentExtras.getString(thumbPathKey);
		internalVideo = intentExtras.getBoolean(internalVideoKey, false);
		fromGallery = intentExtras.getBoolean(fromGalleryKey, false);
		
		boolean controllerShowing = false;
		boolean controllerMoreOpened = false;

		// A recreated screen takes its state from Save; a fresh one counts a new entry and
		// autoplays only when no save task from an earlier instance is running.
		if (savedInstanceState != null) {
			Save save = (Save) savedInstanceState.getSerializable(saveStateKey);
			moviePlaying = save.isMoviePlaying;
			moviePosition = save.moviePosition;
			entryCount = save.entries;
			adShowed = save.adShowed;
			lastPlayerAppPackage = save.lastPlayerAppPackage;
			// A save done by the earlier instance replaced the video given in the extras.
			videoUri = savedInstanceState.getParcelable(videoUriKey);
			internalVideo = savedInstanceState.getBoolean(internalVideoKey);
			
			controllerShowing = save.controllerShowing;
			controllerMoreOpened = save.controllerMoreOpened;
			feedbackClosed = save.feedbackClosed;
		} else {
			moviePlaying = saveTask == null;
			moviePosition = 0;
			++entryCount;
			adShowed = false;
		}

		playButton = (TextFitButton) findViewById(AppResources.IdResources.player_play_button);
		if (playButton != null) {
			playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					start();
				}
			});
		}

		shareButton = (TextFitButton) findViewById(AppResources.IdResources.player_share_button);
		if (shareButton != null) {
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareVideo();
				}
			});
		}

		setupFeedbackViews();

		controllerView = new PlayerControllerView(this);
		updateControlButtons();
		
		// Touches on the player toggle the controller; returning false leaves the event for other
		// handlers.
		playerContainer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (controllerView != null) {
					if (controllerView.isShowing()) {
						controllerView.hide();
					} else {
						controllerView.show();
					}
				}
				return false;
			}
		});

		bindBannerView(AppResources.IdResources.player_go_pro_banner);

		// setupPlayer runs after the controller exists, since its listener attaches it on first
		// ready.
		setupPlayer(controllerShowing, controllerMoreOpened);
		setButtonsHidden(false);
		
		saveContainer = (ViewGroup) findViewById(AppResources.IdResources.player_save_container);
		saveButton = (TextFitButton) findViewById(AppResources.IdResources.player_save_button);
		if (saveButton != null) {
			saveButton.setMaxLines(3);
			saveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without the write permission, a request is made when the rationale should be
					// shown and the app settings open otherwise; once granted, onResume starts the
					// save.
					if (internalVideo && !isWriteExternalPermissionGranted()) {
						if (ActivityCompat.shouldShowRequestPermissionRationale(VideoPlayer.this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

							requestWriteExternalPermissionOrRun(null, null);
							
						} else {
							startAppSettingsActivity();
						}
					} else if (internalVideo && isWriteExternalPermissionGranted()) {
						saveInternalVideo();
					}
				}
			});
		}
		
		updateSaveButton();
		
		// Init save video task manager
		saveTaskManager = new KeyTaskManager(this, new KeyTaskListener() {
			
			@Override
			public void onStart() {
			}

			@Override
			public void onResult(KeyTaskResult result) {
				if (result != null && result.isSuccess()) {
					final SaveInternalVideoTask.SaveInternalVideoResult r = (SaveInternalVideoTask.SaveInternalVideoResult) result.getData();
					videoUri = r.videoUri;
					internalVideo = false;
					updateSaveButton();
					updateControlButtons();
				} else {
					Toast.makeText(VideoPlayer.this, AppResources.StringResources.save_video_failed, Toast.LENGTH_LONG).show();
				}
				saveTask = null;
			}

			@Override
			public void onProgress(String taskId, Integer progress) {

			}
		});
		// Reattaches the static task if a save from an earlier instance is still running; saveTask
		// may be null here.
		saveTaskManager.attachTask(saveTask);
		
		// Banner
		final String adBanner = getVideoApp().getFacebookBannerId();
		// The banner loads only for non-internal videos with a configured id, an adult user and
		// ads enabled; its container is shown on load and hidden on error.
		if (adViewContainer != null && !internalVideo && !TextUtils.isEmpty(adBanner)) {
			if (AppLibraryActivity.isUserAdult(this) && getVideoApp().isFacebookAdsEnabled()) {
				facebookAdView = new AdView(this, adBanner, AdSize.BANNER_HEIGHT_50);

				AdView.AdViewLoadConfig cfg = facebookAdView
						.buildLoadAdConfig()
						.withAdListener(new AdListener() {

							@Override
							public void onError(Ad ad, AdError adError) {
								adViewContainer.setVisibility(View.GONE);
							}

							@Override
							public void onAdLoaded(Ad ad) {
								// Called when the ad is loaded and ready to be displayed
								adViewContainer.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAdClicked(Ad ad) {
							}

							@Override
							public void onLoggingImpression(Ad ad) {
							}
						})
						.build();

				adViewContainer.addView(facebookAdView, 0);
				facebookAdView.loadAd(cfg);
			}
		}
	}

	/**
	 * Shows the panel only with remote config on, the feedback flag on, no earlier rate click and
	 * a non-internal video, shrinking the player by the panel size. The child views are bound only
	 * when shown, so those fields stay null otherwise.
	 */
	protected void setupFeedbackViews() {
		feedbackContainer = (ViewGroup) findViewById(AppResources.IdResources.feedback_container);
		if (feedbackContainer == null) {
			return;
		}

		boolean showFeedback = shouldShowFeedback() && !UsageStore.isPlayerFeedbackClicked(this) && !internalVideo;
		feedbackContainer.setVisibility(showFeedback ? View.VISIBLE : View.GONE);
		// Example: a 1080x2000 screen gives min(1000, 766.8), an inset of 766 pixels.
		applyBottomInset(showFeedback ? (int) Math.min(0.5f * (float)getResources().getDisplayMetrics().heightPixels, 0.71f * (float)getResources().getDisplayMetrics().widthPixels) : 0);

		if (!showFeedback) {
			return;
		}

		feedbackTitle = (TextView) findViewById(AppResources.IdResources.feedback_title);
		badFeedbackView = (ViewGroup) findViewById(AppResources.IdResources.feedback_bad);
		neutralFeedbackView = (ViewGroup) findViewById(AppResources.IdResources.feedback_neutral);
		goodFeedbackView = (ViewGroup) findViewById(AppResources.IdResources.feedback_good);
		badLabel = (TextFitTextView) findViewById(AppResources.IdResources.feedback_bad_label);
		neutralLabel = (TextFitTextView) findViewById(AppResources.IdResources.feedback_neutral_label);
		goodLabel = (TextFitTextView) findViewById(AppResources.IdResources.feedback_good_label);
		feedbackMessage = (TextView) findViewById(AppResources.IdResources.feedback_message);
		rateButton = (Button) findViewById(AppResources.IdResources.feedback_rate_button);
		closeFeedbackButton = (ImageView) findViewById(AppResources.IdResources.feedback_close);

		new LabelStyler().applyTo(badLabel, neutralLabel, goodLabel);

		goodFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFeedback(FeedbackType.GOOD);
			}
		});
		neutralFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFeedback(FeedbackType.NEUTRAL);
			}
		});
		badFeedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyFeedback(FeedbackType.BAD);
			}
		});
		closeFeedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedbackClosed = true;
				feedbackContainer.setVisibility(View.GONE);
				applyBottomInset(0);
			}
		});
	}

	/**
	 * The player takes the screen height minus the inset, and the controls' weight is 120 scaled
	 * by full height over remaining height. Example: height 2000 and inset 766 give a container of
	 * 1234 and a weight of about 194.5; an inset of 0 gives 120.
	 */
	protected void applyBottomInset(int bottomInset) {
		ViewGroup.LayoutParams layoutParams = playerContainer.getLayoutParams();
		layoutParams.height = getResources().getDisplayMetrics().heightPixels - bottomInset;
		playerContainer.setLayoutParams(layoutParams);

		LinearLayout playerControlsContainer = (LinearLayout) findViewById(AppResources.IdResources.player_controls_container);
		if (playerControlsContainer != null) {
			LinearLayout.LayoutParams playerControlsLayoutParams =
					(LinearLayout.LayoutParams) playerControlsContainer.getLayoutParams();
			playerControlsLayoutParams.weight =
					((float)getResources().getDisplayMetrics().heightPixels * 120f) /
							((float)getResources().getDisplayMetrics().heightPixels - bottomInset);
			playerControlsContainer.setLayoutParams(playerControlsLayoutParams);
		}
	}

	/**
	 * Builds the managed dialogs by id; the app-missing positive button is wired in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == infoDialogId) {
			return new AlertDialog.Builder(this).setTitle(AppResources.StringResources.player_info_title).setMessage(AppResources.StringResources.player_info_message)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == confirmDeleteDialogId) {
			return new AlertDialog.Builder(this).setMessage(AppResources.StringResources.delete_video_question)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteVideo();
						}
					}).setNegativeButton(android.R.string.no, null).create();
		} else if (id == appMissingDialogId) {
			return new AlertDialog.Builder(this).setMessage(AppResources.StringResources.player_app_missing).setPositiveButton(android.R.string.yes, null)
					.setNegativeButton(android.R.string.no, null).create();
		}
		return super.onCreateDialog(id, args);
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog, Bundle args) {
		// The listener is reset each time the dialog is shown so it uses the current
		// lastPlayerAppPackage; setting it on the button view replaces the builder's auto-dismiss,
		// hence the explicit dismiss.
		if (id == appMissingDialogId) {
			AlertDialog alertDialog = (AlertDialog) dialog;
			Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PlayerAppHelper.launchPlayerApp(VideoPlayer.this, lastPlayerAppPackage, videoUri, playerAppRequestCode);
					dialog.dismiss();
				}
			});
		}
		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * Stores whether the video was playing and its position, pausing it; an ended video stores 0
	 * so the next resume starts from the beginning.
	 */
	@Override
	protected void onPause() {
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onPause();
			}
		}

		if (exoPlayer != null) {
			if (exoPlayer.getPlayWhenReady()) {
				exoPlayer.setPlayWhenReady(false);
				moviePlaying = true;
			} else {
				moviePlaying = false;
			}

			moviePosition = playbackEnded ? 0 : (int) exoPlayer.getCurrentPosition();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onResume();
			}
		}

		// While the video is still internal and the permission is granted, resuming starts the
		// save instead of playback; saveInternalVideo ignores repeats while a task runs.
		if (internalVideo && isWriteExternalPermissionGranted()) {
			saveInternalVideo();
		} else if (exoPlayer != null) {
			exoPlayer.seekTo(moviePosition);

			if (moviePlaying) {
				start();
			}
		}

		super.onResume();
	}
	
	/**
	 * Stops the player, then deletes the file by path and rescans it; if that fails, deletes
	 * through the content resolver and counts success only when exactly one row goes. A resolver
	 * exception finishes the screen with a toast; on success the thumbnail is removed too and the
	 * screen finishes. When neither deletes, the screen stays open.
	 */
	protected void deleteVideo() {
		if (exoPlayer != null) {
			exoPlayer.stop(false);
		}
		boolean deleted = false;
		try {
			String path = FileHelper.getPathFromUri(VideoPlayer.this, videoUri);
			if (!TextUtils.isEmpty(path)) {
				File file = new File(path);
				deleted = file.delete();
				if (deleted) {
					MediaScannerConnection.scanFile(VideoPlayer.this, new String[] { path }, new String[] { "video/*" }, null);
				}
			}
		} catch (Exception e) {
		}
		if (!deleted) {
			try {
				deleted = 1 == getContentResolver().delete(videoUri, null, null);
			} catch (RuntimeException e) {
				finish();
				Toast.makeText(getApplicationContext(), AppResources.StringResources.delete_video_failed, Toast.LENGTH_LONG).show();
				return;
			}
		}
		if (deleted) {
			getAppLogger().log("VideoPlayer videoDeleted, uri=" + videoUri);
			controllerView.hide();
			File thumbFile = thumbPath == null || thumbPath.isEmpty() ? null : new File(thumbPath);
			if (thumbFile != null) {
				thumbFile.delete();
			}
			finish();
		}
	}
	
	/**
	 * Starts only when no save is running, the video is internal and its uri maps to a file path.
	 */
	protected void saveInternalVideo() {
		if (saveTask == null && internalVideo) {
			final String path = FileHelper.getPathFromUri(VideoPlayer.this, videoUri);
			if (!TextUtils.isEmpty(path)) {
				// Save video in a background task
				saveTask = new SaveInternalVideoTask(this, getString(AppResources.StringResources.saving_video), path);
				saveTaskManager.startTask(saveTask);
			}
		}
	}

	/**
	 * videoUri and internalVideo are stored apart from Save because a finished save changes them
	 * from the extras.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Save save = new Save();
		save.isMoviePlaying = moviePlaying;
		save.moviePosition = moviePosition;
		save.entries = entryCount;
		save.adShowed = adShowed;
		save.lastPlayerAppPackage = lastPlayerAppPackage;
		// Controller state is saved only when the controller exists; otherwise both flags stay
		// false.
		if (controllerView != null) {
			save.controllerShowing = controllerView.isShowing();
			save.controllerMoreOpened = controllerView.isMoreOpened();
		}
		save.feedbackClosed = feedbackClosed;
		
		outState.putSerializable(saveStateKey, save);
		outState.putParcelable(videoUriKey, videoUri);
		outState.putBoolean(internalVideoKey, internalVideo);
	}

	@Override
	protected void onDestroy() {
		// stops the end-of-video polling, which would otherwise repost itself forever
		handler.removeCallbacksAndMessages(null);
		exoPlayer.release();
		controllerView.setMediaPlayer(null);
		controllerView.setAnchorView(null);
		controllerView = null;
		bannerView = null;

		// Each ad manager and the banner view are destroyed before the save manager is released.
		for (AbstractAdManager adManager : adManagers) {
			if (adManager != null) {
				adManager.onDestroy();
			}
		}

		if (facebookAdView != null) {
			facebookAdView.destroy();
		}

		if (saveTaskManager != null) {
			saveTaskManager.release();
		}

		dismissDialog();

		super.onDestroy();
	}

	/**
	 * Serializable snapshot of playback, ad and UI state written in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private static class Save implements Serializable {

		private static final long serialVersionUID = 1L;

		private boolean isMoviePlaying;

		private int moviePosition;

		/**
		 * Copy of the static entryCount.
		 */
		private int entries;

		private boolean adShowed;

		private boolean controllerShowing;
		private boolean controllerMoreOpened;
		private boolean feedbackClosed;

		private String lastPlayerAppPackage;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Sharing a still-internal video shows a hint that it is not saved.
		if (requestCode == shareRequestCode) {
			if (internalVideo) {
				Toast.makeText(this, AppResources.StringResources.share_unsaved_video_hint, Toast.LENGTH_LONG).show();
			}
		}
				
		// A result of any request code reports the return from a player app and clears the
		// package.
		if(lastPlayerAppPackage != null) {
			PlayerAppHelper.onPlayerAppClosed(this, lastPlayerAppPackage);
			lastPlayerAppPackage = null;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Leaves fromGallery false.
	 */
	public static void putVideoExtras(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath) {
		putVideoExtras(intent, videoUri, internalVideo, thumbPath, false);
	}

	/**
	 * Writes the keys onCreate reads; fromGallery picks the gallery ad placements and ids.
	 */
	public static void putVideoExtras(Intent intent, Uri videoUri, boolean internalVideo, String thumbPath, boolean fromGallery) {
		intent.putExtra(VideoPlayer.videoUriKey, videoUri);
		intent.putExtra(VideoPlayer.thumbPathKey, thumbPath);
		intent.putExtra(VideoPlayer.internalVideoKey, internalVideo);
		intent.putExtra(VideoPlayer.fromGalleryKey, fromGallery);
	}
	
	/**
	 * The intent leaves fromGallery false.
	 */
	public static Intent createIntent(Context context, Class<? extends VideoPlayer> type, Uri videoUri, boolean internalVideo, String thumbPath) {
		Intent intent = new Intent(context, type);
		putVideoExtras(intent, videoUri, internalVideo, thumbPath);
		return intent;
	}
	
	/**
	 * Ratings from the feedback panel; their names form the logged event names.
	 */
	protected static enum FeedbackType {
		GOOD, NEUTRAL, BAD
	}
}
