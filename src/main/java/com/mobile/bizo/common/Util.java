/*
 * Static helpers with no shared state. They cover unit conversion, layout-driven sizing of text
 * and compound drawables, dialog and PendingIntent adjustments chosen by API level, queries about
 * the current process and its installer, and a click throttle. The layout helpers attach listeners
 * that recompute on every layout pass, so they stay in effect for the view's whole life.
 */
package com.mobile.bizo.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Util {
	private static final String[] GOOGLE_PLAY_INSTALLERS = { "com.android.vending", "com.google.android.feedback" };

	/**
	 * Example: at density 2.0, 100 px is 50 dp.
	 */
	public static float dpFromPx(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Once laid out, the text size becomes the given fraction of the view's height.
	 */
	public static void adjustTextSize(final TextView textView, final float heightRatio) {
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Example: a 200 px tall view with ratio 0.3 gets 60 px text; skipping an
				// unchanged size keeps the listener from setting the size again on every layout
				// pass.
				float size = (bottom - top) * heightRatio;
				if (size > 0 && size != textView.getTextSize()) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}
			}
		});
	}

	/**
	 * Once laid out, each compound drawable is scaled to a square no larger than heightRatio of
	 * the view's height and widthRatio of its width.
	 */
	public static void adjustCompoundDrawablesSize(final TextView textView, final float heightRatio, final float widthRatio) {
		textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// The smaller limit wins: a 300 px wide, 100 px tall view with heightRatio 0.5 and
				// widthRatio 0.2 gives min(50, 60) = 50 px.
				int size = (int) Math.min((bottom - top) * heightRatio, (right - left) * widthRatio);
				Drawable[] drawables = textView.getCompoundDrawables();
				boolean changed = false;
				for (Drawable drawable : drawables) {
					// Drawables are always set square, so checking the width alone shows whether
					// they already have this size.
					if (drawable != null && size > 0 && drawable.getBounds().width() != size) {
						drawable.setBounds(0, 0, size, size);
						changed = true;
					}
				}
				if (changed) {
					// Passing the drawables again applies the new bounds, because
					// setCompoundDrawables uses the bounds set on each drawable.
					textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
				}
			}
		});
	}

	/**
	 * Centers the buttons of a shown dialog and removes the spacer between them, so long labels
	 * are not pushed off the dialog.
	 */
	public static void fixAlertDialogButtonsPosition(AlertDialog dialog) {
		// Works only after the dialog is shown, since the buttons exist only then; it returns
		// without change if the button bar is not a LinearLayout.
		Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (button == null || !(button.getParent() instanceof LinearLayout)) {
			return;
		}
		LinearLayout buttonBar = (LinearLayout) button.getParent();
		buttonBar.setGravity(Gravity.CENTER_HORIZONTAL);
		for (int i = 0; i < buttonBar.getChildCount(); i++) {
			View child = buttonBar.getChildAt(i);
			if (!(child instanceof Button)) {
				// Hides every child that is not a button, such as the spacer, and leaves the
				// buttons in place.
				child.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * FLAG_MUTABLE exists from API 31 and FLAG_IMMUTABLE from API 23; on older versions 0 is
	 * returned and the system default applies.
	 */
	public static int getPendingIntentMutabilityFlag(boolean mutable) {
		if (mutable) {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	public static String getProcessName(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Application.getProcessName is available from API 28.
			return Application.getProcessName();
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int pid = android.os.Process.myPid();
		// Returns null when no running process matches this process id.
		for (ActivityManager.RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}

	public static boolean isMainProcess(Context context) {
		// The main process is named after the package; any other process name, or null, gives
		// false.
		return context.getPackageName().equals(getProcessName(context));
	}

	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		// Visible processes count as foreground too, not only the one with focus.
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * True only when the installer recorded by the system is Google Play.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAppInstalledFromGooglePlay(Context context) {
		// The installer may be null, for example when the app was sideloaded, and then nothing
		// matches.
		String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		for (String googlePlayInstaller : GOOGLE_PLAY_INSTALLERS) {
			if (googlePlayInstaller.equals(installer)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Clicks that follow an accepted click within delayMs are ignored.
	 */
	public static void setOnMultiClickProtectedListener(View view, final View.OnClickListener listener, final int delayMs) {
		view.setOnClickListener(new View.OnClickListener() {
			private long lastClickTime;

			@Override
			public void onClick(View v) {
				long now = SystemClock.elapsedRealtime();
				// A lastClickTime of 0 marks that no click has been accepted yet. Example with
				// delayMs 500: clicks at 1000, 1300 and 1600 ms are accepted, ignored (300 ms gap)
				// and accepted (600 ms gap).
				if (lastClickTime == 0 || now - lastClickTime >= delayMs) {
					lastClickTime = now;
					listener.onClick(v);
				}
			}
		});
	}
}
