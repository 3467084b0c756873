/*
 * A music choice backed by a file on disk. openStream opens a new FileInputStream on each call,
 * and the caller must close it.
 */
package com.mobile.bizo.videolibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MusicFileEntry extends AbsMusicEntry {
	protected final File file;

	public MusicFileEntry(String name, File file) {
		super(name);
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public FileInputStream openStream() throws IOException {
		return new FileInputStream(file);
	}
}
