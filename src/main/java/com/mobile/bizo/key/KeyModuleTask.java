package com.mobile.bizo.key;

import android.app.Activity;
import android.net.Uri;
import android.provider.Settings;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends an unlock key to the key server and unlocks what the server grants.
 * 
 * Request: POST app, key and device (form encoded) to the service url. Answer: one line
 * "STATUS;ITEMS;HASH", where STATUS is ALL, SOME, KEY or DEVICE, ITEMS lists the unlocked item
 * numbers (comma separated, for SOME) and HASH is the hex SHA-1 of app + key + device + STATUS +
 * ITEMS. An unlock whose hash does not match is refused.
 */
public abstract class KeyModuleTask extends KeyTask {
	private static final String DEFAULT_SERVICE_URL = "https://" + AppLibraryApp.HOMECLOUD_IP + "/cgi/KeyModule";
	private static final int TIMEOUT_MS = 15000;
	
	/**
	 * KeyActivity dispatches the errors by position: keep the order.
	 */
	public enum KeyModuleResult {
		SERVER_ERROR, CONNECTION_ERROR, DEVICE_ERROR, HASH_ERROR, KEY_ERROR, ALL_ITEMS_UNLOCKED, SOME_ITEMS_UNLOCKED
	}
	
	private final String appId;
	private final String key;
	private final String serviceUrl;
	
	public KeyModuleTask(Activity activity, String appId, String key, String serviceUrl) {
		super(activity, "Verifying key...");
		this.appId = appId;
		this.key = key;
		this.serviceUrl = serviceUrl != null ? serviceUrl : DEFAULT_SERVICE_URL;
	}
	
	protected abstract void onAllItemsUnlocked();
	
	protected abstract void onSomeItemsUnlocked(List<Integer> items);
	
	@Override
	protected KeyTaskResult doInBackground() {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String answer;
		try {
			answer = post(device);
		} catch (IOException e) {
			return new KeyTaskResult(false, KeyModuleResult.CONNECTION_ERROR);
		}
		String[] parts = answer != null ? answer.trim().split(";", -1) : new String[0];
		if (parts.length != 3) {
			return new KeyTaskResult(false, KeyModuleResult.SERVER_ERROR);
		}
		String status = parts[0];
		if ("KEY".equals(status)) {
			return new KeyTaskResult(false, KeyModuleResult.KEY_ERROR);
		}
		if ("DEVICE".equals(status)) {
			return new KeyTaskResult(false, KeyModuleResult.DEVICE_ERROR);
		}
		if (!"ALL".equals(status) && !"SOME".equals(status)) {
			return new KeyTaskResult(false, KeyModuleResult.SERVER_ERROR);
		}
		if (!sha1(appId + key + device + status + parts[1]).equalsIgnoreCase(parts[2])) {
			return new KeyTaskResult(false, KeyModuleResult.HASH_ERROR);
		}
		if ("ALL".equals(status)) {
			onAllItemsUnlocked();
			return new KeyTaskResult(true, KeyModuleResult.ALL_ITEMS_UNLOCKED);
		}
		List<Integer> items = new ArrayList<Integer>();
		try {
			for (String item : parts[1].split(",")) {
				items.add(Integer.valueOf(item.trim()));
			}
		} catch (NumberFormatException e) {
			return new KeyTaskResult(false, KeyModuleResult.SERVER_ERROR);
		}
		onSomeItemsUnlocked(items);
		return new KeyTaskResult(true, KeyModuleResult.SOME_ITEMS_UNLOCKED);
	}
	
	/**
	 * Returns the answer body, or null when the server answered with an error status.
	 */
	private String post(String device) throws IOException {
		String body = new Uri.Builder().appendQueryParameter("app", appId).appendQueryParameter("key", key)
				.appendQueryParameter("device", device).build().getEncodedQuery();
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			FileHelper.copy(connection.getInputStream(), answer);
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
	
	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
