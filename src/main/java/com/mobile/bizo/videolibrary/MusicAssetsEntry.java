package com.mobile.bizo.videolibrary;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A track bundled in the assets. It is copied to a file before it is used for processing.
 */
public class MusicAssetsEntry extends AbsMusicEntry {
	protected final String assetPath;
	protected transient AssetManager assetManager;

	public MusicAssetsEntry(String name, String assetPath, AssetManager assetManager) {
		super(name);
		this.assetPath = assetPath;
		this.assetManager = assetManager;
	}

	/**
	 * Fails for compressed assets; the music files are stored uncompressed.
	 */
	public AssetFileDescriptor openFd() throws IOException {
		return assetManager.openFd(assetPath);
	}

	@Override
	public FileInputStream openStream() throws IOException {
		return openFd().createInputStream();
	}

	/**
	 * Copies the track to dir under its asset file name, replacing an earlier copy.
	 */
	public MusicFileEntry copyTo(File dir) throws IOException {
		dir.mkdirs();
		File target = new File(dir, new File(assetPath).getName());
		FileHelper.copy(assetManager.open(assetPath), new FileOutputStream(target));
		return new MusicFileEntry(name, target);
	}
}
