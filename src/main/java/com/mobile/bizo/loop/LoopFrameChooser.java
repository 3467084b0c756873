/*
 * Lets the user pick a loop segment of a source video on a range seek bar, holds its length
 * between 1.5 and 2.5 seconds, and builds the loop editor task from that range plus the loop
 * options. The range is previewed in a VideoView. A repeating 50 ms runnable moves the seek marker
 * and jumps back to the start once playback passes the end, so the segment repeats until paused. A
 * shuffled list of example video paths, with an index into it, is advanced when an example
 * finishes or fails, and it survives activity recreation. The options listener adds a loop type
 * picker dialog to the base listener's callbacks.
 */
package com.mobile.bizo.loop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.EditorTask;
import com.mobile.bizo.videolibrary.ExampleVideoSource;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.OptionsDialog;
import com.mobile.bizo.videolibrary.RangeSeekBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.protyposis.android.mediaplayer.MediaPlayer;
import net.protyposis.android.mediaplayer.VideoView;

public class LoopFrameChooser extends FrameChooser {
	/**
	 * Length of the preloop handed to the editor task when the user ticks the preloop option;
	 * otherwise 0 is passed.
	 */
	protected static final float PRELOOP_SECONDS = 2f;
	protected static final float minLoopSeconds = 1.5f;
	protected static final float defaultLoopSeconds = 1.5f;
	protected static final float maxLoopSeconds = 2.5f;
	/**
	 * Dialog id that showDialog and onCreateDialog share for the loop type picker.
	 */
	protected static final int LOOP_TYPE_DIALOG_ID = 38400;
	/**
	 * Raw resource names used as example videos only when no example file is found on disk.
	 */
	protected static final String[] TRAILER_RAW_NAMES = { "t1", "t2" };

	protected Handler handler = new Handler();

	// Video example preview related fields
	protected VideoView previewVideo;
	protected View playButton;
	protected int currentTrailerId;
	/**
	 * Counts errors since the last completed example; reset to 0 in the completion listener.
	 */
	protected int consecutiveErrors;
	/**
	 * Set once the preview VideoView reports an error. From then on startVideo refuses to play and
	 * the play button stays hidden.
	 */
	protected boolean playbackFailed;
	protected ViewGroup playContainer;
	protected List<String> shuffledTrailersPaths;

	/**
	 * Serializable snapshot of the example list and its index, so a recreated activity keeps the
	 * same shuffled order and position.
	 */
	private static class LoopFrameChooserSave implements Serializable {
		private static final long serialVersionUID = 1L;
		private List<String> shuffledTrailersPaths;
		private int currentTrailerId;
	}

	protected static final String SAVE_STATE_KEY2 = "loopFrameChooserSave";

	protected LoopOptionsDialog.LoopOptionsData getLoopOptionsData() {
		return (LoopOptionsDialog.LoopOptionsData) optionsData;
	}

	protected Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (previewVideo != null && rangeSeekBar != null) {
				// Math.max keeps the divisor at least 1, so a duration of 0 before preparation
				// gives 0 instead of dividing by zero.
				float pos = (float) previewVideo.getCurrentPosition() / Math.max(1, previewVideo.getDuration());
				rangeSeekBar.setSeekNormPos(pos);
			}
			// Looping happens here: once playback passes endTimeMs it restarts at startTimeMs.
			// Example: with range 2000–3500, a position of 3550 seeks back to 2000.
			if (isVideoPlaying() && previewVideo.getCurrentPosition() > endTimeMs) {
				pauseVideo();
				startVideo(startTimeMs);
			}

			// Reposts itself every 50 ms for the activity's lifetime. It is posted in onCreate and
			// removed in onDestroy.
			handler.postDelayed(this, 50);
		}
	};

	protected boolean isVideoPlaying() {
		return previewVideo != null && previewVideo.isPlaying();
	}

	/**
	 * Swallows RuntimeException from the player. In that case the view visibility is not
	 * refreshed.
	 */
	protected void pauseVideo() {
		if (previewVideo != null && isVideoPlaying()) {
			try {
				previewVideo.pause();
				updateViewVisibility();
			} catch (RuntimeException e) {
				// ignore
			}
		}
	}

	/**
	 * Resets moviePosition so the next example starts from its beginning rather than the previous
	 * clip's offset.
	 */
	protected void advanceTrailer() {
		// Wraps by the number of example paths, so every one is played in turn.
		currentTrailerId = (currentTrailerId + 1) % shuffledTrailersPaths.size();
		moviePosition = 0;
		startExamplePlayback();
	}

	/**
	 * The play button shows only when a player exists, has not failed and is paused. The outline
	 * text is hidden only while playing.
	 */
	protected void updateViewVisibility() {
		if(playButton != null) {
			boolean visible = previewVideo != null && !playbackFailed && !isVideoPlaying();
			playButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
		
		if(outlineText != null) {
			outlineText.setVisibility(isVideoPlaying() ? View.INVISIBLE : View.VISIBLE);
		}
	}

	@Override
	protected void showFrame(int timeMs) {
		Log.i("test", "showFrameProgress timeMs="+timeMs);
		super.showFrame(timeMs);
	}

	@Override
	protected boolean isDefaultPreviewEnabled(){
		return false;
	}

	@Override
	protected android.media.MediaPlayer.OnErrorListener createErrorListener(final android.widget.VideoView videoView) {
		return new android.media.MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				// Returning true marks the error as handled, so the player does not go on to call
				// the completion listener.
				consecutiveErrors++;
				// After the increment, the first and second consecutive errors skip to the next
				// example. The third stops advancing, which ends retries through broken files.
				if (consecutiveErrors < 3) {
					advanceTrailer();
				}
				return true;
			}
		};
	}

	@Override
	protected android.media.MediaPlayer.OnCompletionListener createCompletionListener(final android.widget.VideoView videoView) {
		return new android.media.MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				consecutiveErrors = 0;
				advanceTrailer();
			}
		};
	}

	/**
	 * Returns whether playback started. A null start resumes from the current position instead of
	 * seeking.
	 */
	protected boolean startVideo(Integer start) {
		if (previewVideo == null || playbackFailed) {
			return false;
		} else {
			try {
				if (start != null) {
					previewVideo.seekTo(start);
				}
				previewVideo.start();
				updateViewVisibility();
				return true;
			} catch (RuntimeException e) {
				return false;
			}
		}
	}

	@Override
	protected EditorTask createEditorTask() {
		LoopOptionsDialog.LoopOptionsData data = getLoopOptionsData();
		MusicFileEntry musicFileEntry = data.musicFileEntry;
		File musicFile = musicFileEntry != null ? musicFileEntry.getFile() : null;
		// Pre-loop length comes from the option flag. The music file is null when no music entry
		// was chosen.
		float preloopSeconds = data.includePreloop ? PRELOOP_SECONDS : 0;
		return new LoopEditorTask(this, new File(sourceFilePath), startTimeMs, endTimeMs, durationMs, sourceResolution, sourceRotation, data.loopType, preloopSeconds,
				data.filter, data.includeMovieAudio, musicFile, data.hdEnabled);
	}

	@Override
	protected OptionsDialog.OptionsData createDefaultOptions() {
		return new LoopOptionsDialog.LoopOptionsData();
	}

	@Override
	protected OptionsDialog createOptionsDialog() {
		return new LoopOptionsDialog(this, (LoopOptionsDialog.LoopOptionsListener) createOptionsListener(), getLoopOptionsData());
	}

	@Override
	protected OptionsDialog.OptionsListener createOptionsListener() {
		// Every callback except showLoopTypeDialog delegates to the base listener, so base
		// behaviour is unchanged.
		final OptionsDialog.OptionsListener baseListener = super.createOptionsListener();
		return new LoopOptionsDialog.LoopOptionsListener() {

			@Override
			public void showLoopTypeDialog() {
				// Goes through showDialog, which ends in onCreateDialog with LOOP_TYPE_DIALOG_ID.
				showDialog(LOOP_TYPE_DIALOG_ID);
			}

			@Override
			public void onMusicChooserRequested() {
				baseListener.onMusicChooserRequested();
			}

			@Override
			public void onProFeatureRequested() {
				baseListener.onProFeatureRequested();
			}

			@Override
			public void onSaveRequested() {
				baseListener.onSaveRequested();
			}

			@Override
			public boolean isPurchaseFlowInProgress() {
				return baseListener.isPurchaseFlowInProgress();
			}

			@Override
			public void onFilterChooserRequested() {
				baseListener.onFilterChooserRequested();
			}

		};
	}

	@Override
	protected boolean isHdPromoEnabled() {
		return true;
	}

	@Override
	protected String getExampleVideoPath() {
		return shuffledTrailersPaths.get(currentTrailerId);
	}

	@Override
	protected View getPreviewView() {
		return previewVideo;
	}

	@Override
	protected void initVideoPlayer() {
		previewVideo = (VideoView) findViewById(R.id.chooser_previewVideo_ext);
		previewVideo.setVisibility(View.VISIBLE);
		previewVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Marks that a frame has decoded, which changes how later preview errors are
				// reported, then shows the frame last requested.
				firstFrameReady = true;
				showFrame(showedFrameTimeMs);
			}
		});

		previewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e("LoopFrameChooser", "VideoView error: what=" + what + ", extra=" + extra + ", ignore=" + firstFrameReady);
				playbackFailed = true;
				updateViewVisibility();

				// A duration error is shown only when the failure comes before any frame was
				// ready. Later failures just disable playback.
				if (!firstFrameReady) {
					showDurationError();
				}

				return true;
			}
		});

		previewVideo.setVideoPath(sourceFilePath);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts the polling loop right after the base setup.
		handler.post(progressUpdater);

		LoopFrameChooserSave save = null;
		if (savedInstanceState != null) {
			save = (LoopFrameChooserSave) savedInstanceState.getSerializable(SAVE_STATE_KEY2);
		}

		// Restored example state takes priority. It leaves shuffledTrailersPaths non-null, so the
		// list is not rebuilt or reshuffled below.
		if (save != null) {
			shuffledTrailersPaths = save.shuffledTrailersPaths;
			currentTrailerId = save.currentTrailerId;
		}

		TextView helpTextView = (TextView) findViewById(R.id.chooser_help);
		helpTextView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

		playButton = findViewById(R.id.chooser_play);
		playContainer = (ViewGroup) findViewById(R.id.chooser_play_container);
		playContainer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isVideoPlaying()) {
					startVideo(startTimeMs);
				} else {
					pauseVideo();
				}
			}

		});

		// The seek bar itself allows any gap; the listener below enforces the 1.5 to 2.5 second
		// rule.
		rangeSeekBar.setNormalizedMinDifference(0.0f);
		RangeSeekBar.OnRangeSeekBarChangeListener<Integer> rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue, boolean leftWasChanged) {
				pauseVideo();

				// Computed before clamping, so these flags reflect which handle the user actually
				// dragged.
				boolean refreshStart = minValue != startTimeMs;
				boolean refreshEnd = maxValue != endTimeMs;

				// Enforces a loop length of 1500 ms or more. The end is pushed out if the start
				// moved and the end can move that far inside the clip, or if the start is at the
				// minimum. Otherwise the start is pulled back. Example: on a 5000 ms clip, start
				// 4000 and end 4800 give 800 ms, so the start becomes 3300.
				if ((maxValue - minValue) < minLoopSeconds * 1000) {
					if ((minValue != startTimeMs && minValue + minLoopSeconds * 1000 <= rangeSeekBar.getAbsoluteMaxValue())
							|| minValue <= rangeSeekBar.getAbsoluteMinValue()) {
						maxValue = minValue + (int) (minLoopSeconds * 1000);
						rangeSeekBar.setNormalizedMaxValue(maxValue / (double) durationMs);
					} else {
						minValue = maxValue - (int) (minLoopSeconds * 1000);
						rangeSeekBar.setNormalizedMinValue(minValue / (double) durationMs);
					}
				}

				// Caps the loop at 2500 ms. If the start moved, the end is pulled in. Otherwise
				// the start is pushed forward. Example: start unchanged at 0 and end dragged to
				// 4000 gives a start of 1500.
				if ((maxValue - minValue) > maxLoopSeconds * 1000) {
					if (minValue != startTimeMs) {
						maxValue = minValue + (int) (maxLoopSeconds * 1000);
						rangeSeekBar.setNormalizedMaxValue(maxValue / (double) durationMs);
					} else {
						minValue = maxValue - (int) (maxLoopSeconds * 1000);
						rangeSeekBar.setNormalizedMinValue(minValue / (double) durationMs);
					}
				}

				// Previews the frame at the handle that moved; the start wins if both changed.
				if (refreshStart) {
					showFrame(minValue);
				} else if (refreshEnd) {
					showFrame(maxValue);
				}

				startTimeMs = minValue;
				endTimeMs = maxValue;
			}
		};
		rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
		if (savedInstanceState == null) {
			// Clamps the default length into the allowed range, here 1.5 s. On a 1000 ms clip,
			// endTime becomes 1000 and the normalized end 1.0.
			float loopSeconds = Math.max(minLoopSeconds, Math.min(defaultLoopSeconds, maxLoopSeconds));
			float endTime = Math.min(loopSeconds * 1000, durationMs);
			rangeSeekBar.setNormalizedMaxValue(endTime / durationMs);

			// Reads the selected values back from the seek bar so the fields match what the bar
			// actually holds.
			startTimeMs = rangeSeekBar.getSelectedMinValue();
			endTimeMs = rangeSeekBar.getSelectedMaxValue();
		}

		// Built only on a fresh start. Example files are added only if they exist on disk, and the
		// raw resources are the fallback.
		if (shuffledTrailersPaths == null) {
			shuffledTrailersPaths = new ArrayList<String>();
			if (getVideoApp().isExampleVideosEnabled()) {
				for (ExampleVideoSource videoSource : getVideoApp().getExampleVideosManager().getExampleVideos(getApplication())) {
					if (new File(videoSource.getPath()).exists()) {
						shuffledTrailersPaths.add(videoSource.getPath());
					}
				}
			}

			if (shuffledTrailersPaths.isEmpty()) {
				for (String tname : TRAILER_RAW_NAMES) {
					shuffledTrailersPaths.add("android.resource://" + this.getApplicationInfo().packageName + "/raw/" + tname);
				}
			}
			// Shuffled once per build; afterwards advanceTrailer walks the list in this order.
			Collections.shuffle(shuffledTrailersPaths);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == LOOP_TYPE_DIALOG_ID) {
			final LoopType[] values = LoopType.values();
			final LoopTypeAdapter adapter = new LoopTypeAdapter(this, values);

			// The list starts with item 0 checked. The adapter's own highlight is then set from
			// the current loop type.
			final AlertDialog dialog = new AlertDialog.Builder(this).setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					ListView lw = ((AlertDialog) dialog).getListView();
					int selectedPosition = lw.getCheckedItemPosition();
					LoopType loopType = (LoopType) lw.getItemAtPosition(selectedPosition);
					// The options dialog may not exist yet. The adapter highlight is still
					// updated, so a reopened picker shows the choice.
					if (optionsDialog != null) {
						((LoopOptionsDialog) optionsDialog).setLoopType(loopType);
					}
					adapter.setSelectedPosition(selectedPosition);
					dialog.dismiss();
				}
			}).create();
			if (optionsData != null) {
				// Relies on the list order from LoopType.values() matching ordinal(), so adapter
				// positions and enum constants line up.
				adapter.setSelectedPosition(getLoopOptionsData().loopType.ordinal());
			}
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.getListView().setDivider(new ColorDrawable(Color.WHITE));
			// One density-independent pixel, but never below 1 pixel on low-density screens.
			dialog.getListView().setDividerHeight(Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics())));

			return dialog;
		} else {
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the 50 ms loop so it does not keep running after the activity is gone.
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops the preview before the base pause handling runs.
		pauseVideo();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LoopFrameChooserSave save = new LoopFrameChooserSave();
		save.shuffledTrailersPaths = shuffledTrailersPaths;
		save.currentTrailerId = currentTrailerId;
		// Stores the list reference and index under their own key, apart from the base class's
		// saved state.
		outState.putSerializable(SAVE_STATE_KEY2, save);
	}

	@Override
	protected void seekPreview(int time) {
		previewVideo.seekTo(time);
	}

	@Override
	public void onStart() {
		super.onStart();
		File sourceFile = sourceFilePath != null ? new File(sourceFilePath) : null;
		if (sourceFile != null) {
			getAppLogger().log("LoopFrameChooser onStart sourceVideoExists=" + sourceFile.exists());
		}
	}

	@Override
	public void onSaveTaskFinished() {
		super.onSaveTaskFinished();
	}

	@Override
	protected void startSaveFlow() {
		// Stops the preview before the base save flow begins.
		pauseVideo();
		super.startSaveFlow();
	}

	@Override
	protected void startSave() {
		super.startSave();
	}
}
