package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mobile.bizo.common.AppData;

import java.util.Locale;

/**
 * One promoted app shown on the main menu's ad button.
 */
public class AdButtonData {
	protected final String label;
	protected final String iconPath;
	protected final String address;
	protected final AppData appData;

	/**
	 * @param iconPath path of the downloaded icon file
	 * @param address page opened when there is no app data
	 * @param appData app shown in the ads window, may be null
	 */
	public AdButtonData(String label, String iconPath, String address, AppData appData) {
		this.label = label;
		this.iconPath = iconPath;
		this.address = address;
		this.appData = appData;
	}

	public Bitmap getIcon(Context context) {
		return iconPath != null ? BitmapFactory.decodeFile(iconPath) : null;
	}

	public CharSequence getLabel(Context context, boolean upperCase) {
		if (label == null || !upperCase) {
			return label;
		}
		Locale locale = context.getResources().getConfiguration().locale;
		return label.toUpperCase(locale != null ? locale : Locale.getDefault());
	}

	public AppData getAppData() {
		return appData;
	}

	public String getAddress() {
		return address;
	}
}
