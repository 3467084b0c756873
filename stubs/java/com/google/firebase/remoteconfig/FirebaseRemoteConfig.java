// Stand-in for Firebase Remote Config (not served): no fetch; values are the defaults the app set.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseRemoteConfig {
	private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

	private final Map<String, String> defaults = new ConcurrentHashMap<>();

	private FirebaseRemoteConfig() {
	}

	public static FirebaseRemoteConfig getInstance() {
		return instance;
	}

	public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
		this.defaults.clear();
		for (Map.Entry<String, Object> entry : defaults.entrySet()) {
			if (entry.getValue() != null) {
				this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
		return Tasks.forResult(null);
	}

	/**
	 * Completes at once with false, fetching nothing, where the real method fetches and activates
	 * server values.
	 */
	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	public String getString(String key) {
		String value = defaults.get(key);
		return value != null ? value : "";
	}
}
