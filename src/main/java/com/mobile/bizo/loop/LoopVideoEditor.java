/*
 * Editor activity for loop videos; onCreate just runs the base VideoEditor setup.
 */
package com.mobile.bizo.loop;

import android.os.Bundle;

import com.mobile.bizo.videolibrary.VideoEditor;

public class LoopVideoEditor extends VideoEditor {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
