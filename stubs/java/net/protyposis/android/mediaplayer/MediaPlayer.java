// Stand-in for the protyposis MediaPlayer-Extended library (not served).
package net.protyposis.android.mediaplayer;

public class MediaPlayer {
	public static final int MEDIA_ERROR_UNKNOWN = 1;

	MediaPlayer() {
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}
}
