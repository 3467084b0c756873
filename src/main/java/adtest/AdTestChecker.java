package adtest;

import android.content.Context;

/**
 * Works on encoded values; nothing is decoded here.
 */
public class AdTestChecker {

	public AdTestChecker(Integer[] encoded) {
	}

	public void check(Context context) {
	}

	public boolean shouldEnableAcra(Context context) {
		return false;
	}
}
