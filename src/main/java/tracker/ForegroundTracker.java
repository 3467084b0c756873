package tracker;

import android.content.Context;

import com.mobile.bizo.videolibrary.AdDialog;

/**
 * Holds the floating ad that is shown when the app returns to the foreground.
 */
public class ForegroundTracker extends AdDialog.AdHolder {

	public ForegroundTracker(Context context, String adId) {
		super(context, adId);
	}
}
