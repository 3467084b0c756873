package com.mobile.bizo.content;

import android.app.Activity;
import android.app.Application;

import com.mobile.bizo.videolibrary.ExampleVideoSource;

/**
 * Supplies downloadable content to the main menu; the app provides the implementation.
 */
public interface ContentHelper {

	/**
	 * Starts loading the content for the given activity.
	 */
	void attach(Activity activity);

	/**
	 * The video shown as the content preview, or null when there is none.
	 */
	ExampleVideoSource getPreviewVideoSource(Application application);
}
