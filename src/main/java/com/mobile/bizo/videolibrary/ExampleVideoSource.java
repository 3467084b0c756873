package com.mobile.bizo.videolibrary;

/**
 * An example or trailer video: a local file path or a Uri string that a VideoView can play.
 */
public class ExampleVideoSource {
	protected final String path;

	public ExampleVideoSource(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
