/*
 * Shows a one-off notification whose content comes from Firebase Remote Config and is checked by a
 * periodic WorkManager job. schedulePeriodicWork enqueues a subclass with a config key stored
 * under paramLabelKey in its input data. Each startWork run fetches and activates Remote Config,
 * reads the JSON string under that key and parses it into NotificationData. It posts the
 * notification only if its id is higher than the last id saved in SharedPreferences, then saves
 * the new id. Subclasses change the notification id, channel, icon and launch intent by overriding
 * the protected getters.
 */
package com.mobile.bizo.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkerParameters;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To use this class in a project, inherit from it and override the getters you need.
 */
public class FRCNotificationService extends ListenableWorker {
	/**
	 * Holds a parsed notification. Title and body lookups prefer the entry for the current
	 * language, then the entry stored under the empty key, then the plain value.
	 */
	protected static class NotificationData {
		public final int notificationId;

		private final String title;
		private final String body;
		
		private Map<String, String> localizedTitles;
		private Map<String, String> localizedBodies;
		
		public final Map<String, String> data;

		public NotificationData(int notificationId, String title, String body, Map<String, String> localizedTitles, Map<String, String> localizedBodies, Map<String, String> data) {
			this.notificationId = notificationId;
			this.title = title;
			this.body = body;
			
			this.localizedTitles = localizedTitles;
			this.localizedBodies = localizedBodies;
			
			this.data = data;
		}

		/**
		 * Example: with the map {fr=Salut, =Hello} and default Hi, a current language of fr yields
		 * Salut, any other language yields Hello, and an empty map yields Hi.
		 */
		private String localize(Map<String, String> localizedSet, String defaultValue) {
			String currentLang = LocaleHelper.getCurrentLanguage();
			String result = localizedSet.get(currentLang);
			if (result == null) {
				result = localizedSet.get("");
			}
			if (result == null) {
				result = defaultValue;
			}
			
			return result;
		}
		
		public String getTitle() {
			return localize(localizedTitles, title);
		}

		public String getBody() {
			return localize(localizedBodies, body);
		}
	}

	protected static final String lastShowedIdKey = "lastShowedId";
	protected static final String preferencesName = "FRCNotificationPreferences";
	public static final String paramLabelKey = "notificationParamLabel";
	public static final String logTag = "FRCNotificationService";

	protected Data inputData;
	
	public FRCNotificationService(Context context, WorkerParameters workerParameters) {
		super(context, workerParameters);
		
		inputData = workerParameters.getInputData();
	}

	protected int getNotificationId() {
		return 398;
	}

	protected String getChannelName() {
		return "Other";
	}

	protected String getChannelId() {
		return String.valueOf(getNotificationId());
	}

	protected int getFallbackIcon() {
		return 0;
	}

	/**
	 * Starts from the app's launcher intent and copies each data_ entry, keyed without its prefix,
	 * into it as a string extra, so the opened activity can read them.
	 */
	protected Intent createLaunchIntent(Context context, NotificationData data) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if (data.data != null) {
			for (Map.Entry<String, String> entry : data.data.entrySet()) {
				launchIntent.putExtra(entry.getKey(), entry.getValue());
			}
		}
		
		return launchIntent;
	}

	protected void showNotification(Context context, NotificationData data) {
		Intent launchIntent = createLaunchIntent(context, data);
		
		// With request code 0 and FLAG_UPDATE_CURRENT, a later notification updates the extras of
		// a still-pending launch intent from an earlier one instead of creating a separate one.
		int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
		pendingIntentFlags |= Util.getPendingIntentMutabilityFlag(true);
		
		PendingIntent pdIntent = PendingIntent.getActivity(context, 0, launchIntent, pendingIntentFlags);

		int icon = context.getApplicationInfo().icon;
		boolean preLollipop = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

		String channelId = getChannelId();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		// Before Lollipop the app icon is the small icon. From Lollipop on, the small icon comes
		// from getFallbackIcon and the app icon is shown as the large bitmap instead.
		builder.setSmallIcon(preLollipop ? icon : getFallbackIcon());

		builder.setContentTitle(data.getTitle());
		builder.setContentText(data.getBody());
		builder.setContentIntent(pdIntent);
		builder.setAutoCancel(true);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		if (!preLollipop) {
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
		}

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O; the channel is created on every call
		// and named by getChannelName.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(channelId, getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The current time as tag makes each tag and id pair distinct, so a new notification
		// appears beside earlier ones rather than replacing them.
		notificationManager.notify(String.valueOf(System.currentTimeMillis()), getNotificationId(), builder.build());
	}

	protected SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
	}

	public int getLastShownId(Context context) {
		SharedPreferences preferences = getPreferences(context);
		return preferences.getInt(lastShowedIdKey, 0);
	}

	public void setLastShownId(Context context, int id) {
		SharedPreferences preferences = getPreferences(context);
		preferences.edit().putInt(lastShowedIdKey, id).commit();
	}

	/**
	 * Ids must grow: with a last shown id of 3, a notification with id 3 is skipped and one with
	 * id 4 is shown. Since the stored default is 0, ids of 0 or less never show.
	 */
	protected boolean shouldShow(Context context, NotificationData data) {
		return data.notificationId > getLastShownId(context);
	}

	/**
	 * Keys are lowercased, so ID, Title and Body match too, and entries that getString rejects are
	 * skipped. A missing or non-numeric id, or an empty title or body, throws inside the try; the
	 * error is logged and the method returns null.
	 */
	protected NotificationData parseNotification(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);

			Map<String, String> fields = new HashMap<String, String>();

			for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
				String key = iter.next();
				try {
					String value = json.getString(key);
					key = key.toLowerCase();
					
					fields.put(key, value);
				}
				catch (JSONException e) {
					// Do nothing
				}
			}
			
			int notificationId = Integer.parseInt(fields.get("id"));
			String title = fields.get("title");
			String body = fields.get("body");
			
			// The prefix match also catches the plain title and body keys, which end up under the
			// empty key. A key titlefr is stored under fr, and data_url under url.
			Map<String, String> localizedTitles = extractPrefixedParams("title", fields);
			Map<String, String> localizedBodies = extractPrefixedParams("body", fields);
			
			Map<String, String> data = extractPrefixedParams("data_", fields);
			
			if (TextUtils.isEmpty(title)) {
				throw new RuntimeException("Empty title");
			}

			if (TextUtils.isEmpty(body)) {
				throw new RuntimeException("Empty body");
			}

			return new NotificationData(notificationId, title, body, localizedTitles, localizedBodies, data);
		} catch (Exception e) {
			Log.e(logTag, "Failed to parse notification data", e);
			return null;
		}
	}
	
	/**
	 * Returns the entries whose key starts with prefix, keyed by the lowercased rest of the key;
	 * source is left unchanged.
	 */
	private static Map<String, String> extractPrefixedParams(String prefix, Map<String, String> source) {
		Map<String, String> result = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry : source.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				result.put(entry.getKey().substring(prefix.length()).toLowerCase(), entry.getValue());
			}
		}
		
		return result;
	}

	/**
	 * A static helper method for scheduling a new periodic work in Android's WorkManager
	 * 
	 * @param context Application context
	 * @param workerClass A class which extends this class
	 * @param repeatInterval Interval between executing successive work
	 * @param repeatIntervalTimeUnit Unit in which repeatInterval is given
	 * @param defaultParamValue Parameter which will be set in input data using paramLabelKey as a key
	 * @param scheduleKey A key to identify the job.
	 * @param additionalData Additional data to pass to the service
	 * @return Whether service has been succesfully scheduled
	 */
	public static boolean schedulePeriodicWork(Context context,
			Class<? extends ListenableWorker> workerClass,
			long repeatInterval,
			TimeUnit repeatIntervalTimeUnit,
			String defaultParamValue,
			String scheduleKey, 
			Data additionalData) {
		
		// additionalData goes in first, so the label put next overrides any value it holds under
		// paramLabelKey.
		Data.Builder dataBuilder = new Data.Builder();
		
		if (additionalData != null) {
			dataBuilder.putAll(additionalData);
		}
		
		dataBuilder.putString(paramLabelKey, defaultParamValue);
		
		Data data = dataBuilder.build();
		
		Constraints constraints = new Constraints.Builder()
	            .setRequiredNetworkType(NetworkType.CONNECTED)
	            .build();

		// Runs only with a network connection; both the tag and the unique work name are
		// scheduleKey.
		PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(workerClass, repeatInterval, repeatIntervalTimeUnit)
				.setInputData(data)
				.addTag(scheduleKey)
				.setConstraints(constraints);
		
		PeriodicWorkRequest job = builder.build();
        
        try {
			// REPLACE cancels any pending work of that name before enqueuing this one. getInstance
			// throws IllegalStateException when WorkManager has not been initialized, and that
			// case is reported as false.
			WorkManager.getInstance(context).enqueueUniquePeriodicWork(scheduleKey, ExistingPeriodicWorkPolicy.REPLACE, job);

			return true;
		} catch (IllegalStateException ex) {
			Log.e(logTag, "start failed", ex);
			
			return false;
		}
	}

	// The settable future used below is a restricted API.
	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		final Context context = getApplicationContext();

		// Returned at once and completed later from the Remote Config callback; every path sets it
		// exactly once.
		final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();

		String tmpLabel = null;
		if (inputData != null) {
			tmpLabel = inputData.getString(paramLabelKey);
		}

		// Without a label there is no config key to read, so the run fails. Every other outcome,
		// including having nothing to show, reports success.
		if (TextUtils.isEmpty(tmpLabel)) {
			Log.e(logTag, "No label in job's extras, aborting");

			future.set(ListenableWorker.Result.failure());
			return future;
		}
		
		final String label = tmpLabel;

		FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				// Runs whether or not the fetch succeeded, reading whatever value is currently
				// active for the label.
				String notificationData = FirebaseRemoteConfig.getInstance().getString(label);

				if (TextUtils.isEmpty(notificationData)) {
					future.set(ListenableWorker.Result.success());
					return;
				}

				NotificationData data = parseNotification(notificationData);

				if (data == null) {
					future.set(ListenableWorker.Result.success());
					return;
				}

				if (!shouldShow(context, data)) {
					future.set(ListenableWorker.Result.success());
					return;
				}

				showNotification(context, data);

				// Saved only after posting, so a notification that fails to parse or is skipped
				// leaves the stored id unchanged.
				setLastShownId(context, data.notificationId);

				future.set(ListenableWorker.Result.success());
			}
		});
		
		return future;
	}
	
}
