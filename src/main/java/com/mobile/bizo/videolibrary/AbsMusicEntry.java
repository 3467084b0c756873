package com.mobile.bizo.videolibrary;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * A row of the music list. Serializable because the chosen entry is kept in OptionsData.
 */
public abstract class AbsMusicEntry implements Serializable {
	protected final String name;
	/**
	 * True once a preview of the entry has played.
	 */
	protected boolean playable;

	public AbsMusicEntry(String name) {
		this.name = name;
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
	}

	/**
	 * An entry that played in the preview needs no compatibility probe.
	 */
	public boolean isChecked() {
		return playable;
	}

	public abstract FileInputStream openStream() throws IOException;

	/**
	 * Shown by the list adapter.
	 */
	@Override
	public String toString() {
		return name;
	}
}
