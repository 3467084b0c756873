package com.mobile.bizo.videolibrary;

/**
 * Products an app sells besides the pro version; VideoLibraryApp.getExtraProducts lists them.
 */
public class ExtraProducts {

	public static class ProductInfo {
	}
}
