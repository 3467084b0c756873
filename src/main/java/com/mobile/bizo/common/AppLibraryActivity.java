package com.mobile.bizo.common;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.key.KeyActivity;
import com.mobile.bizo.rating.OnRateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base of the app's screens: user-age and GDPR consent (kept in preferences), the rate dialog, the
 * upgrade-to-full-version dialog, the storage permission and the ads window.
 */
public abstract class AppLibraryActivity extends KeyActivity {
	private static final int WRITE_EXTERNAL_PERMISSION_REQUEST_CODE = 4713;
	private static final String CONSENT_PREFERENCES_NAME = "appLibraryConsent";
	private static final String RATE_PREFERENCES_NAME = "appLibraryRate";
	private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	private static final String PERSONALIZED_ADS_KEY = "personalizedAdsAccepted";
	private static final String USER_AGE_KEY = "userAge";
	private static final String RATE_LAST_SHOWN_KEY = "lastShownMillis";
	private static final String RATE_VIEWS_KEY = "views";
	private static final String RATE_FINISHED_KEY = "finished";
	private static final String UPGRADE_DIALOG_SHOWING_KEY = "upgradeDialogShowing";
	private static final int SNACKBAR_DURATION_MS = 5000;
	/**
	 * EEA, the UK and Switzerland.
	 */
	private static final Set<String> GDPR_COUNTRIES = new HashSet<String>(Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK",
			"EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
			"IS", "LI", "NO", "GB", "CH"));
	
	public enum UserAge {
		UNDER_16, ADULT
	}
	
	private Runnable permissionGrantedAction;
	private Runnable permissionDeniedAction;
	private OnRateListener onRateListener;
	private AlertDialog consentDialog;
	private AlertDialog upgradeDialog;
	private AlertDialog rateDialog;
	
	private static SharedPreferences getConsentPreferences(Context context) {
		return context.getSharedPreferences(CONSENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * True for users in a GDPR country: by the SIM, else the network, else the locale.
	 */
	public static boolean isGDPRRequired(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String country = telephony != null ? telephony.getSimCountryIso() : null;
		if (TextUtils.isEmpty(country) && telephony != null) {
			country = telephony.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(country)) {
			country = Locale.getDefault().getCountry();
		}
		return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
	}
	
	public static boolean isGDPRAccepted(Context context) {
		return getConsentPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
	}
	
	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getConsentPreferences(context).getBoolean(PERSONALIZED_ADS_KEY, false);
	}
	
	/**
	 * False until the user has said so in the age dialog.
	 */
	public static boolean isUserAdult(Context context) {
		return UserAge.ADULT.name().equals(getConsentPreferences(context).getString(USER_AGE_KEY, null));
	}
	
	// ***** Consent *****
	
	/**
	 * Asks the user's age once. Returns whether the dialog was shown; onUserAgeAcquired follows.
	 */
	public boolean showUserAgeDialogIfNecessary() {
		if (getConsentPreferences(this).contains(USER_AGE_KEY)) {
			return false;
		}
		consentDialog = new AlertDialog.Builder(this).setTitle(R.string.lib_user_age_title).setMessage(R.string.lib_user_age_message)
				.setPositiveButton(R.string.lib_user_age_adult, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUserAge(UserAge.ADULT);
					}
				}).setNegativeButton(R.string.lib_user_age_under_16, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setUserAge(UserAge.UNDER_16);
					}
				}).setCancelable(false).create();
		consentDialog.show();
		return true;
	}
	
	private void setUserAge(UserAge userAge) {
		getConsentPreferences(this).edit().putString(USER_AGE_KEY, userAge.name()).commit();
		onUserAgeAcquired(userAge);
	}
	
	protected void onUserAgeAcquired(UserAge userAge) {
	}
	
	public boolean showGDPRDialogIfNecessary() {
		return showGDPRDialogIfNecessary(true);
	}
	
	/**
	 * Asks for consent to personalized ads where GDPR applies and no answer is stored. Either answer
	 * accepts GDPR and calls onGDPRAccepted. Returns whether the dialog was shown.
	 */
	public boolean showGDPRDialogIfNecessary(boolean removeAdsMessage) {
		if (!isGDPRRequired(this) || isGDPRAccepted(this)) {
			return false;
		}
		String message = getString(R.string.lib_gdpr_message);
		if (removeAdsMessage) {
			message = message + "\n\n" + getString(R.string.lib_gdpr_remove_ads_message);
		}
		consentDialog = new AlertDialog.Builder(this).setTitle(R.string.lib_gdpr_title).setMessage(message)
				.setPositiveButton(R.string.lib_gdpr_personalized, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setGDPRAccepted(true);
					}
				}).setNegativeButton(R.string.lib_gdpr_non_personalized, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setGDPRAccepted(false);
					}
				}).setCancelable(false).create();
		consentDialog.show();
		return true;
	}
	
	private void setGDPRAccepted(boolean personalizedAds) {
		getConsentPreferences(this).edit().putBoolean(GDPR_ACCEPTED_KEY, true).putBoolean(PERSONALIZED_ADS_KEY, personalizedAds).commit();
		onGDPRAccepted();
	}
	
	protected void onGDPRAccepted() {
	}
	
	/**
	 * Not while one of this screen's dialogs is open.
	 */
	public boolean isFullscreenAdAllowed() {
		return !isShowing(consentDialog) && !isShowing(upgradeDialog) && !isShowing(rateDialog);
	}
	
	private static boolean isShowing(AlertDialog dialog) {
		return dialog != null && dialog.isShowing();
	}
	
	// ***** Storage permission *****
	
	/**
	 * From Android 10 the app writes through MediaStore and needs no permission.
	 */
	public boolean isWriteExternalPermissionGranted() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Runs onGranted at once and returns true when the permission is granted. Otherwise asks for it
	 * and returns false; the answer runs onGranted or onDenied (either may be null).
	 */
	public boolean requestWriteExternalPermissionOrRun(Runnable onGranted, Runnable onDenied) {
		if (isWriteExternalPermissionGranted()) {
			if (onGranted != null) {
				onGranted.run();
			}
			return true;
		}
		permissionGrantedAction = onGranted;
		permissionDeniedAction = onDenied;
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_EXTERNAL_PERMISSION_REQUEST_CODE);
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_EXTERNAL_PERMISSION_REQUEST_CODE) {
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			Runnable action = granted ? permissionGrantedAction : permissionDeniedAction;
			permissionGrantedAction = null;
			permissionDeniedAction = null;
			if (action != null) {
				action.run();
			}
		}
	}
	
	public void showWriteExternalPermissionNeededSnackbar(String message) {
		showWriteExternalPermissionNeededSnackbar(message, getWindow().getDecorView());
	}
	
	/**
	 * A bar at the bottom of the anchor's window for a few seconds; tapping it opens the app's
	 * settings, where the permission can be granted.
	 */
	public void showWriteExternalPermissionNeededSnackbar(String message, View anchor) {
		final ViewGroup root = (ViewGroup) anchor.getRootView();
		final TextView bar = new TextView(this);
		bar.setText(message + "  " + getString(R.string.lib_permission_settings));
		bar.setTextColor(Color.WHITE);
		bar.setBackgroundColor(0xEE323232);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		bar.setPadding(padding, padding, padding, padding);
		bar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				root.removeView(bar);
				startAppSettingsActivity();
			}
		});
		root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		bar.postDelayed(new Runnable() {
			@Override
			public void run() {
				root.removeView(bar);
			}
		}, SNACKBAR_DURATION_MS);
	}
	
	public void startAppSettingsActivity() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
	}
	
	// ***** Rating *****
	
	private SharedPreferences getRatePreferences() {
		return getSharedPreferences(RATE_PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	public long getSecondsSinceRateLastShown() {
		return (System.currentTimeMillis() - getRatePreferences().getLong(RATE_LAST_SHOWN_KEY, 0)) / 1000;
	}
	
	public void setOnRateListener(OnRateListener listener) {
		onRateListener = listener;
	}
	
	/**
	 * Shows the rate dialog after delayMs. A dialog with the "never" button (showNever) is not shown
	 * again once the user rated or chose never, nor after maxRecentViews views.
	 */
	public void showRateDialog(final String title, final String message, int maxRecentViews, int delayMs, final String yesText,
			final String noText, final boolean showNever) {
		final SharedPreferences prefs = getRatePreferences();
		if (showNever && (prefs.getBoolean(RATE_FINISHED_KEY, false) || prefs.getInt(RATE_VIEWS_KEY, 0) >= maxRecentViews)) {
			return;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() || isShowing(rateDialog)) {
					return;
				}
				prefs.edit().putLong(RATE_LAST_SHOWN_KEY, System.currentTimeMillis()).putInt(RATE_VIEWS_KEY, prefs.getInt(RATE_VIEWS_KEY, 0) + 1).commit();
				
				LinearLayout content = new LinearLayout(AppLibraryActivity.this);
				content.setGravity(Gravity.CENTER_HORIZONTAL);
				RatingBar stars = new RatingBar(AppLibraryActivity.this);
				stars.setNumStars(5);
				stars.setStepSize(1);
				content.addView(stars, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				stars.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						if (fromUser) {
							rateDialog.dismiss();
							onRated((int) rating, true);
						}
					}
				});
				AlertDialog.Builder builder = new AlertDialog.Builder(AppLibraryActivity.this).setTitle(title).setMessage(message).setView(content)
						.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onRated(5, false);
							}
						}).setNegativeButton(noText, null);
				if (showNever) {
					builder.setNeutralButton(R.string.lib_rate_never, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean(RATE_FINISHED_KEY, true).commit();
						}
					});
				}
				rateDialog = builder.create();
				rateDialog.show();
				Util.fixAlertDialogButtonsPosition(rateDialog);
			}
		}, delayMs);
	}
	
	/**
	 * A rating above 3 (or "yes") leads to the store page.
	 */
	private void onRated(int rate, boolean fromStars) {
		getRatePreferences().edit().putBoolean(RATE_FINISHED_KEY, true).commit();
		if (onRateListener != null) {
			onRateListener.onRate(rate, fromStars);
		}
		if (rate > 3) {
			rateApp(null);
		}
	}
	
	/**
	 * Opens the store page of the given app, or of this one when packageName is null.
	 */
	public void rateApp(String packageName) {
		NetHelper.showPage(this, "https://play.google.com/store/apps/details?id=" + (packageName != null ? packageName : getPackageName()));
	}
	
	// ***** Upgrade to full version *****
	
	protected String getUpgradeToFullVersionBuyMessage(String sku) {
		return getString(R.string.lib_upgrade_message);
	}
	
	public void showUpgradeToFullVersionDialog(String sku, String amazonSku, boolean batchLink, boolean showBuyMessage,
			DialogInterface.OnClickListener extraListener, String batchSku, View extraContent) {
		showUpgradeToFullVersionDialog(sku, amazonSku, showBuyMessage ? getUpgradeToFullVersionBuyMessage(sku) : null, extraContent,
				batchLink ? batchSku : null, extraListener);
	}
	
	/**
	 * Buy calls purchaseItem(sku). The extra content, when given, takes the message's place. A third
	 * button offers another way: with an extra listener, it is labelled extraLabel and calls the
	 * listener (e.g. watching an ad); without one, extraLabel is the batch sku and, with batch
	 * enabled, the button opens the batch unlock dialog.
	 */
	public void showUpgradeToFullVersionDialog(final String sku, String amazonSku, String buyMessage, View extraContent, String extraLabel,
			DialogInterface.OnClickListener extraListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.lib_upgrade_title);
		if (extraContent != null) {
			builder.setView(extraContent);
		} else {
			builder.setMessage(buyMessage);
		}
		builder.setPositiveButton(R.string.lib_upgrade_buy, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				purchaseItem(sku);
			}
		}).setNegativeButton(R.string.lib_upgrade_cancel, null);
		if (extraListener != null) {
			builder.setNeutralButton(extraLabel, extraListener);
		} else if (extraLabel != null && isBatchEnabled()) {
			builder.setNeutralButton(R.string.lib_upgrade_batch, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showBatchUnlockDialog(false, null);
				}
			});
		}
		upgradeDialog = builder.create();
		upgradeDialog.show();
		Util.fixAlertDialogButtonsPosition(upgradeDialog);
	}
	
	/**
	 * Whether the upgrade dialog was open when the state was saved.
	 */
	public boolean isUpgradeDialogRestoreNeeded(Bundle savedInstanceState) {
		return savedInstanceState != null && savedInstanceState.getBoolean(UPGRADE_DIALOG_SHOWING_KEY, false);
	}
	
	// ***** Ads window *****
	
	/**
	 * Bundled ads, used when no ad data is given.
	 */
	protected List<DefaultAppData> createDefaultAdsData() {
		return new ArrayList<DefaultAppData>();
	}
	
	/**
	 * Opens the ads window for the app; without app data, for the first bundled ad when
	 * useDefaultAds is set.
	 */
	public void showAdsWindow(AppData appData, boolean useDefaultAds) {
		if (appData == null && useDefaultAds) {
			List<DefaultAppData> defaults = createDefaultAdsData();
			appData = defaults.isEmpty() ? null : defaults.get(0);
		}
		if (appData != null) {
			startActivity(new Intent(this, AdsWindowActivity.class).putExtra(AdsWindowActivity.APP_LINK_KEY, appData.getLink()));
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(UPGRADE_DIALOG_SHOWING_KEY, isShowing(upgradeDialog));
	}
	
	@Override
	protected void onDestroy() {
		for (AlertDialog dialog : new AlertDialog[] { consentDialog, upgradeDialog, rateDialog }) {
			if (isShowing(dialog)) {
				dialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
