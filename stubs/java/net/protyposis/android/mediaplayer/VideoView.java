// Stand-in for the protyposis MediaPlayer-Extended VideoView (not served): a plain renderer that shows
// the frame at the playback position (android.media.MediaMetadataRetriever) and keeps time by the clock.
package net.protyposis.android.mediaplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class VideoView extends View {
	private static final long FRAME_INTERVAL_MS = 100;

	private final MediaPlayer player = new MediaPlayer();
	private final Rect frameRect = new Rect();
	private MediaMetadataRetriever retriever;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private int duration;
	private int position;
	private long playStartTime;
	private boolean playing;
	private Bitmap frame;
	private int frameTime = -1;

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setVideoPath(String path) {
		release();
		MediaMetadataRetriever newRetriever = new MediaMetadataRetriever();
		try {
			if (!new File(path).isFile()) {
				throw new IllegalArgumentException("No such file: " + path);
			}
			newRetriever.setDataSource(path);
			String durationStr = newRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			duration = durationStr != null ? Integer.parseInt(durationStr) : 0;
			retriever = newRetriever;
		} catch (RuntimeException e) {
			try { newRetriever.release(); } catch (java.io.IOException ignored) { }
			post(() -> {
				if (onErrorListener != null) {
					onErrorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				}
			});
			return;
		}
		post(() -> {
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(player);
			}
		});
		invalidate();
	}

	public int getDuration() {
		return duration;
	}

	public int getCurrentPosition() {
		if (playing) {
			// Position here is clock time since start, capped at duration, and no audio plays,
			// unlike the library's player, which decodes the video and plays its sound.
			position = (int) Math.min(duration, position + SystemClock.uptimeMillis() - playStartTime);
			playStartTime = SystemClock.uptimeMillis();
			if (position >= duration) {
				playing = false;
			}
		}
		return position;
	}

	public boolean isPlaying() {
		getCurrentPosition();
		return playing;
	}

	public void start() {
		if (retriever != null && !isPlaying()) {
			if (position >= duration) {
				position = 0;
			}
			playStartTime = SystemClock.uptimeMillis();
			playing = duration > 0;
			invalidate();
		}
	}

	public void pause() {
		getCurrentPosition();
		playing = false;
		invalidate();
	}

	public void seekTo(int msec) {
		getCurrentPosition();
		position = Math.max(0, Math.min(duration, msec));
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int time = getCurrentPosition();
		if (retriever != null && time != frameTime) {
			// Only the nearest sync frame is drawn, redrawn about every 100 ms, so motion is
			// coarser than the library's frame-by-frame decoding.
			Bitmap newFrame = retriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
			if (newFrame != null) {
				frame = newFrame;
			}
			frameTime = time;
		}
		if (frame != null) {
			frameRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(frame, null, frameRect, null);
		}
		if (playing) {
			postInvalidateDelayed(FRAME_INTERVAL_MS);
		}
	}

	private void release() {
		playing = false;
		position = 0;
		duration = 0;
		frame = null;
		frameTime = -1;
		if (retriever != null) {
			try {
				retriever.release();
			} catch (Exception e) {
				// ignore
			}
			retriever = null;
		}
	}
}
