package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A gallery cell thumbnail, cropped to fill the cell.
 */
public class GalleryImageView extends ImageView {

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.CENTER_CROP);
	}

	/**
	 * A null bitmap clears the cell while its thumb loads.
	 */
	public void setThumbBitmap(Bitmap bitmap) {
		setImageBitmap(bitmap);
	}
}
