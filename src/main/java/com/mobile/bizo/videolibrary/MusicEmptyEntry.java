/*
 * The row that means no music. openStream always throws IOException, so reading audio from this
 * entry fails.
 */
package com.mobile.bizo.videolibrary;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The "no music" row.
 */
public class MusicEmptyEntry extends AbsMusicEntry {

	public MusicEmptyEntry(String label) {
		super(label);
	}

	@Override
	public FileInputStream openStream() throws IOException {
		throw new IOException("No music in the empty entry");
	}
}
