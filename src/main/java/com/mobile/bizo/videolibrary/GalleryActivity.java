/*
 * Shows the saved video thumbnails as a grid sorted in descending order of name, with native ads
 * mixed in for free builds, and plays the matching video when a cell is tapped. onCreate sets up a
 * static thumbnail cache shared by every instance, then calls reloadGallery. reloadGallery lists
 * the thumbs directory, sorts it and wraps each file in a GalleryItem. It then hands the items to
 * a GalleryAdapter, which binds each cell from the cache or loads it asynchronously. playVideo
 * maps a thumb to its .mp4 through MediaStore or a set of directories, and either starts the
 * player or offers to delete the orphaned thumb; both outcomes end in another reloadGallery, which
 * restores the saved scroll position.
 */
package com.mobile.bizo.videolibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.mobile.bizo.ads.NativeAdsComposer;
import com.mobile.bizo.ads.NativeAdsManager;
import com.mobile.bizo.ads.NativeExpressAdapter;
import com.mobile.bizo.ads.NativeExpressAdapter.NativeAdsConfig;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.widget.GridViewWithHeaderAndFooter;
import com.mobile.bizo.widget.LabelStyler;
import com.mobile.bizo.widget.TextFitTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GalleryActivity extends BaseMusicActivity {
	/**
	 * Static, so it is shared by all instances and built only by the first onCreate. Its
	 * sample-size rule therefore keeps the thumb width and cache size measured at that moment,
	 * including the orientation of that time.
	 */
	protected static ThumbCache thumbCache;
	/**
	 * Bundle key that carries the absolute path of the thumb whose video is missing, from
	 * playVideo to onPrepareDialog.
	 */
	protected static final String THUMB_KEY = "thumb";
	protected static final int DIALOG_MISSING_VIDEO = 11;
	protected static final String SCROLL_POSITION_KEY = "listScrollPosition";
	/**
	 * The cache budget is split into this value plus one shares, and each decoded thumb is sampled
	 * down to fit one share; with 14, a thumb gets 1/15 of the cache.
	 */
	protected static final int THUMB_CACHE_DIVISOR = 14;

	protected static final int COLUMNS_PORTRAIT = 2;

	protected static final int REQUEST_PLAYER = 1;

	/**
	 * Sorted thumb files from the last sortFiles call; buildItems reads them in this order.
	 */
	protected File[] files;

	protected GridViewWithHeaderAndFooter gridView;

	protected LinearLayout placeholderLayout;

	protected AdView adView;

	/**
	 * First visible grid position, taken from saved state or captured just before the player
	 * opens; reloadGallery applies it only when it is below the item count.
	 */
	protected int scrollPosition;

	protected ViewGroup container;

	/**
	 * Inflated and added to the grid once, then reused by later reloads; it also hosts the banner.
	 */
	protected View footerView;

	protected GalleryAdapter adapter;

	protected ThumbFileInfoExtractor fileInfoExtractor;

	/**
	 * Counts thumb files, not videos, so a thumb whose video is gone still counts.
	 */
	public static boolean hasNoVideos(Context context) {
		return listThumbFiles(context).length == 0;
	}

	/**
	 * Never returns null: a null directory or a failed listing both give an empty array.
	 * File.listFiles guarantees no order, so callers sort.
	 */
	protected static File[] listThumbFiles(Context context) {
		File dir = StorageDirs.getThumbsDir(context);
		File[] files = null;
		if (dir != null){
			files = dir.listFiles();
		}
		return files == null ? new File[0] : files;
	}

	/**
	 * Holds either a file or a native ad; the public constructors set one field and leave the
	 * other null.
	 */
	protected static class GalleryItem {
		public final File file;
		public final NativeAd nativeAd;

		public GalleryItem(File file) {
			this(file, null);
		}

		public GalleryItem(NativeAd nativeAd) {
			this(null, nativeAd);
		}

		private GalleryItem(File file, NativeAd nativeAd) {
			this.file = file;
			this.nativeAd = nativeAd;
		}
	}

	@Override
	protected void initContent() {
		VideoLibraryApp app = (VideoLibraryApp) this.getApplication();
		app.cacheViewBackground(container, AppResources.DrawableResources.gallery_background);
	}

	@Override
	protected void updateBannerVisibility() {
		super.updateBannerVisibility();
		// Null checks allow calls before reloadGallery has built the grid and footer; the footer
		// is shown only while the banner is visible.
		if(bannerView != null && gridView != null && footerView != null) {
			footerView.setVisibility(bannerView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * One item per file, in sorted order; subclasses may override this to return a different
	 * GalleryItem subtype.
	 */
	protected List<? extends GalleryItem> buildItems() {
		List<GalleryItem> resultList = new ArrayList<GalleryItem>(files.length);
		for(File file : files) {
			resultList.add(new GalleryItem(file));
		}

		return resultList;
	}

	protected ThumbFileInfoExtractor createFileInfoExtractor() {
		return new ThumbFileInfoExtractor();
	}

	/**
	 * Re-lists the directory on each call, so deleted thumbs drop out. Comparing rhs to lhs sorts
	 * base names in descending order, so "2021-05-01..." comes before "2020-01-02...". A null
	 * entry compares as an empty string and ends up last.
	 */
	protected void sortFiles() {
		files = listThumbFiles(this);

		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				String lhsDateTime = lhs != null ? fileInfoExtractor.getFileBaseName(getVideoApp(), lhs) : "";
				String rhsDateTime = rhs != null ? fileInfoExtractor.getFileBaseName(getVideoApp(), rhs) : "";
				return rhsDateTime.compareTo(lhsDateTime);
			}
		});
	}

	/**
	 * Reports whether there was an adapter whose ads could be released.
	 */
	protected boolean destroyNativeAds() {
		if(adapter != null) {
			adapter.destroyAds();
			return true;
		}
		return false;
	}

	/**
	 * Fallback search order for playVideo; the first directory that holds the file wins.
	 */
	protected File[] getCacheDirs() {
		return new File[] {
				StorageDirs.getAppVideoDir(getApplicationContext()),
				StorageDirs.getVideosDir(getApplicationContext()),
				StorageDirs.getPublicMoviesDir()
		};
	}

	protected int getColumnCount() {
		// Two columns in portrait, three otherwise.
		return isPortrait() ? COLUMNS_PORTRAIT : COLUMNS_PORTRAIT + 1;
	}

	protected Point getThumbSize() {
		Display display = getWindowManager().getDefaultDisplay();
		// Each cell takes 85% of an even share of the display width. Example: a 1080 px portrait
		// screen gives 0.85 / 2 * 1080 = 459 px wide and (int)(459 * 0.75) = 344 px high.
		final int width = (int) (0.85f / getColumnCount() * display.getWidth());
		final int height = (int) (width * 0.75f);
		return new Point(width, height);
	}

	protected void playVideo(final GalleryItem item) {
		// At least five characters are required because the last four are replaced with ".mp4";
		// "clip.jpg" becomes "clip.mp4".
		if(item == null || item.file == null || item.file.getName().length() <= 4) {
			// Ignore!
			return;
		}

		final String fileName = item.file.getName().substring(0, item.file.getName().length() - 4) + ".mp4";
		Uri fileUri = null;

		// From Android 10 the video is looked up in MediaStore by display name. A row counts only
		// if its relative path begins with the app's output path, or its rebuilt full path lies
		// under the videos directory.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final String[] projection = new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.RELATIVE_PATH};
			final String selection = MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?";
			final String[] selectionArgs = new String[] {fileName};

			Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);

			int itemIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
			int itemDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			int itemRelativePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RELATIVE_PATH);

			// If several rows qualify, each later one overwrites fileUri, so the last qualifying
			// row wins.
			while(cursor.moveToNext()) {
				long entryId = cursor.getLong(itemIdColumn);
				String entryDisplayName = cursor.getString(itemDisplayNameColumn);
				String entryRelativePath = cursor.getString(itemRelativePathColumn);

				if(!TextUtils.isEmpty(entryRelativePath)) {
					// Rebuilds an absolute path from external storage, the relative path and the
					// display name, so it can be compared with the videos directory path.
					String entryCompleteFileName = new File(Environment.getExternalStorageDirectory(), new File(entryRelativePath, entryDisplayName).getAbsolutePath()).getAbsolutePath();
					if(entryRelativePath.startsWith(getVideoApp().getOutputFilePath()) ||
							entryCompleteFileName.startsWith(StorageDirs.getVideosDir(getApplicationContext()).getAbsolutePath())) {
						fileUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, entryId);
					}
				}
			}
			cursor.close();
		}

		// Reached before Android 10 or when no MediaStore row qualified; falls back to plain file
		// paths in the cache directories.
		if(fileUri == null) {
			String completeFileName = null;
			for (File file : getCacheDirs()) {
				File videoFile = new File(file, fileName);
				if (videoFile.exists()) {
					completeFileName = videoFile.getAbsolutePath();
					break;
				}
			}

			if (completeFileName == null) {
				// Show the dialog message regarding a problem with opening
				// the video.
				Bundle bundle = new Bundle();
				// The dialog needs the thumb path so its OK button can delete that thumb.
				bundle.putString(THUMB_KEY, item.file.getAbsolutePath());
				showDialog(DIALOG_MISSING_VIDEO, bundle);

				return;
			}

			fileUri = Uri.fromFile(new File(completeFileName));
		}

		// Saved so the reload that follows the player's return can scroll back to the same place.
		scrollPosition = getScrollPosition();

		final Uri finalUri = fileUri;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				VideoLibraryApp app = (VideoLibraryApp) GalleryActivity.this.getApplication();
				Intent intent = app.createVideoPlayerIntent();
				VideoPlayer.putVideoExtras(intent, finalUri, false, item.file.getAbsolutePath(), true);
				startForResult(intent, REQUEST_PLAYER, false);
				getVideoApp().sendEvent("opened_VideoPlayer_gallery");
			}
		};

		// The same runnable is passed for both outcomes, so the player starts whether or not the
		// permission request succeeds.
		requestWriteExternalPermissionOrRun(runnable, runnable);
	}

	/**
	 * Releases the old adapter's ads before building a new one. Returns false, and finishes the
	 * activity after a toast, when there are no thumbs left.
	 */
	@SuppressLint("NewApi")
	protected boolean reloadGallery() {
		destroyNativeAds();

		sortFiles();
		List<? extends GalleryItem> items = buildItems();

		if(items.size() > 0) {
			gridView = (GridViewWithHeaderAndFooter) findViewById(AppResources.IdResources.gallery_grid);
			gridView.setNumColumns(getColumnCount());
			gridView.setVerticalSpacing((int) (getThumbSize().y * 0.1f));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Grid positions also count ads, so the adapter maps the clicked entry back to
					// its user item; playVideo ignores a null item or a null file.
					GalleryItem item = (GalleryItem) adapter.getUserItemFromAdapterItem(adapter.getItem(position));
					playVideo(item);
				}
			});

			// The footer stays attached to the grid across reloads, so this guard keeps it from
			// being added twice.
			if (footerView == null) {
				footerView = LayoutInflater.from(this).inflate(AppResources.LayoutResources.gallery_footer, null);

				View shareTextView = footerView.findViewById(AppResources.IdResources.gallery_footer_share);
				shareTextView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						shareApp();
					}
				});

				View bannerContainerView = footerView.findViewById(AppResources.IdResources.gallery_footer_banner);
				setBannerView(bannerContainerView);

				TextFitTextView footerTitle = (TextFitTextView) footerView.findViewById(AppResources.IdResources.gallery_footer_title);
				TextFitTextView footerSubtitle = (TextFitTextView) footerView.findViewById(AppResources.IdResources.gallery_footer_subtitle);

				LabelStyler labelStyler = new LabelStyler(50f);
				labelStyler.applyTo(footerTitle, footerSubtitle);

				gridView.addFooterView(footerView, null, false);
			}

			int startAdsOffset = 0;
			// Only the free version with a native ad unit id starts ads at offset 3; otherwise the offset
			// is 0.
			if(!UsageStore.isFullVersion(this) && getVideoApp().hasNativeAdUnitId()) {
				startAdsOffset = 3;
			}

			// createAdapter also sets the adapter on the grid; keeping it in the field lets the
			// click listener and destroyNativeAds reach it.
			adapter = createAdapter(items, startAdsOffset);

			// Runs after the footer and banner exist, so the footer's visibility can follow the
			// banner.
			updateBannerVisibility();

			// Thumbs may have been deleted since the position was saved, so an index at or past
			// the end is skipped.
			if(scrollPosition < items.size()) {
				gridView.setSelection(scrollPosition);
			}

			return true;
		}
		else {
			showEmptyMessage();
			// The toast uses the application context, so it stays visible after the activity
			// finishes.
			finish();

			return false;
		}

	}

	protected int getScrollPosition() {
		return gridView != null ? gridView.getFirstVisiblePosition() : 0;
	}

	protected void showEmptyMessage() {
		String text = getString(AppResources.StringResources.gallery_empty_message, getString(AppResources.StringResources.gallery_empty_hint_first), getString(AppResources.StringResources.gallery_empty_hint_second));
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads on any result code from the player, so changes to the thumbs directory made
		// meanwhile appear.
		if (requestCode == REQUEST_PLAYER) {
			reloadGallery();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initContent reads container, so the layout and container are set up before the base
		// class's onCreate runs.
		setContentView(AppResources.LayoutResources.gallery_activity);
		container = (ViewGroup) findViewById(AppResources.IdResources.gallery_container);

		super.onCreate(savedInstanceState);

		fileInfoExtractor = createFileInfoExtractor();

		// Thumbnail cache size in megabytes, scaled to the memory class.
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int memClass = activityManager.getMemoryClass();
		// Example: a memory class of 64 gives max(9, 8) = 9 MB; a memory class of 256 gives 32 MB.
		int cacheSize = Math.max(9, memClass / 8);
		if (thumbCache == null) {
			thumbCache = new ThumbCache(this, cacheSize * 1048576);
			final int thumbSize = getThumbSize().x;

			// Byte budget per decoded thumb; with 9 MB and a divisor of 14 it is 9437184 / 15 ≈
			// 629146 bytes.
			final float desiredThumbCacheSize = 1.0f * cacheSize * 1048576 / (getThumbCacheDivisor() + 1);
			thumbCache.setSampleSizeCalculator(new ThumbCache.SampleSizeCalculator() {
				private double log2(double n) {
					return Math.log(n) / Math.log(2.0);
				}

				@Override
				public int getSampleSize(int srcWidth, int srcHeight) {
					// The result is always a power of two, and at least 1. Example: a 1920x1080
					// source with a 459 px thumb gives minResultW = 4, so the width rule gives 4.
					// The memory rule gives sqrt(1920 * 4 * 1080 / 629146) ≈ 3.63, which rounds up
					// to 2^2 = 4. The final sample size is 4.
					int result = 1;

					int minResultW = srcWidth / thumbSize;
					if (minResultW > 1)
						result = Math.max(result, (int) Math.pow(2.0, Math.ceil(log2(minResultW))));

					// keep a decoded thumb (4 bytes per pixel) within its share of the cache
					double minResultH = Math.sqrt(srcWidth * 4 * srcHeight / desiredThumbCacheSize);
					if (minResultH > 1)
						result = Math.max(result, (int) Math.pow(2.0, Math.ceil(log2(minResultH))));

					return result;
				}
			});
		}

		if(savedInstanceState != null) {
			scrollPosition = savedInstanceState.getInt(SCROLL_POSITION_KEY, 0);
		}

		placeholderLayout = (LinearLayout) findViewById(AppResources.IdResources.gallery_placeholder);
		// Hidden by default; nothing in this class shows it again.
		placeholderLayout.setVisibility(View.GONE);

		reloadGallery();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		switch (id) {
			case DIALOG_MISSING_VIDEO:
				// Built once and then reused; onPrepareDialog replaces the positive button's
				// listener on every showing, and the negative button just dismisses.
				return new AlertDialog.Builder(this).setTitle(AppResources.StringResources.missing_video_title).setMessage(AppResources.StringResources.missing_video_message)
						.setPositiveButton(android.R.string.yes, null).setNegativeButton(android.R.string.no, null).create();
			default:
				return super.onCreateDialog(id, bundle);
		}
	}

	@Override
	protected void onDestroy() {
		// The adapter's ads and the AdView are released before the base class tears down.
		destroyNativeAds();
		if(adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog, Bundle args) {
		switch (id) {
			case DIALOG_MISSING_VIDEO:
				// Read on every showing, because the dialog instance is reused for different
				// thumbs.
				final String thumbPath = args.getString(THUMB_KEY);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int sumthin) {
						// User selected OK, so delete the thumb file.
						File thumbFile = new File(thumbPath);
						// After deleting the thumb, the reload drops it from the grid; if it was
						// the last thumb, the reload shows the empty toast and finishes the
						// activity.
						thumbFile.delete();
						reloadGallery();
					}
				};

				AlertDialog alertDialog = (AlertDialog) dialog;
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(android.R.string.yes), okListener);
				break;
			default:
				super.onPrepareDialog(id, dialog, args);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(gridView != null) {
			// Only saved when the grid exists, so onCreate then falls back to 0.
			outState.putInt(SCROLL_POSITION_KEY, getScrollPosition());
		}
	}

	protected GalleryAdapter createAdapter(List<? extends GalleryItem> items, int startContentAdsOffset) {
		// The ad size is the thumb cell converted from pixels to dp, so native ads fill the same
		// space as a thumbnail.
		Point thumbSize = getThumbSize();
		int dpWidth = (int) Util.dpFromPx(getApplicationContext(), thumbSize.x);
		int dpHeight = (int) Util.dpFromPx(getApplicationContext(), thumbSize.y);
		AdSize adSize = new AdSize(dpWidth, dpHeight);
		NativeAdsConfig contentAdSConfig = new NativeAdsConfig(2, 6, startContentAdsOffset, adSize, getVideoApp().getNativeAdUnitId());
		GalleryAdapter adapter = newAdapter(thumbSize, items, contentAdSConfig, getVideoApp().getNativeAdsManager(), new NativeAdsComposer());
		gridView.setAdapter(adapter);
		return adapter;
	}

	protected GalleryAdapter newAdapter(Point itemSize, List<? extends GalleryItem> items, NativeAdsConfig adsConfig, NativeAdsManager nativeAdsManager, NativeAdsComposer nativeAdsComposer) {
		// Hook for subclasses to supply their own adapter; it receives this activity's
		// fileInfoExtractor.
		return new GalleryAdapter<>(this, itemSize, items, adsConfig, nativeAdsManager, nativeAdsComposer, fileInfoExtractor);
	}

	/**
	 * How many thumbnails the cache should hold. Default is 14.
	 */
	protected int getThumbCacheDivisor() {
		// The sample-size rule divides the cache by this value plus one.
		return THUMB_CACHE_DIVISOR;
	}

	/** Adapter class for displaying a grid view of videos. */
	protected static class GalleryAdapter<ITEM_TYPE extends GalleryItem> extends NativeExpressAdapter<ITEM_TYPE> {

		/**
		 * The position is rewritten on every bind, so an async load can tell that its recycled
		 * view now shows another item.
		 */
		protected static class ViewHolder {
			public final GalleryImageView thumb;
			public final TextView title;
			private int position;

			public ViewHolder(GalleryImageView thumbView, TextView textView, int position) {
				thumb = thumbView;
				title = textView;
				this.position = position;
			}

			public int getPosition() {
				return position;
			}

			public void setPosition(int position) {
				this.position = position;
			}
		}

		protected Activity activity;
		protected Point itemSize;
		protected LayoutInflater inflater;

		protected ThumbFileInfoExtractor fileInfoExtractor;

		public GalleryAdapter(Activity activity, Point itemSize, List<ITEM_TYPE> items, NativeAdsConfig adsConfig, NativeAdsManager nativeAdsManager, NativeAdsComposer nativeAdsComposer, ThumbFileInfoExtractor fileInfoExtractor) {
			super(activity, items, adsConfig, nativeAdsManager, nativeAdsComposer);
			this.activity = activity;
			this.itemSize = itemSize;
			this.inflater = LayoutInflater.from(activity);
			this.fileInfoExtractor = fileInfoExtractor;
		}

		protected View bindItemView(final int position, GalleryItem item, String name, final Object imageLoadToken, View view) {
			ViewHolder holder;
			final GalleryImageView thumb;
			TextView textView;

			// A view with no holder tag is inflated fresh instead of reused.
			if(view == null || view.getTag() == null) {
				view = inflater.inflate(getItemLayout(item), null);

				thumb = (GalleryImageView) view.findViewById(AppResources.IdResources.gallery_item_thumb);
				textView = (TextView) view.findViewById(AppResources.IdResources.gallery_item_title);

				holder = new ViewHolder(thumb, textView, position);
				view.setTag(holder);
			}
			else {
				holder = (ViewHolder) view.getTag();
				thumb = holder.thumb;
				textView = holder.title;
			}

			final ViewHolder boundHolder = holder;

			view.setLayoutParams(new AbsListView.LayoutParams(itemSize.x, itemSize.y));
			holder.setPosition(position);

			textView.setText(name);
			// A null name leaves the title invisible, but its space stays in the layout.
			textView.setVisibility(name != null ? View.VISIBLE : View.INVISIBLE);

			// The token is the file or Uri that identifies the thumbnail in the cache.
			Bitmap bitmap = thumbCache.getCachedBitmap(imageLoadToken);
			if (bitmap != null) {
				// The bitmap is in the memory cache - use it.
				thumb.setThumbBitmap(bitmap);
			}
			else {
				// Not cached: clear the old thumb and load the new one asynchronously.
				thumb.setThumbBitmap(null);

				// Send thumb loading request
				ThumbCache.ThumbLoadListener thumbLoadListener = new ThumbCache.ThumbLoadListener() {
					// Stale once the holder has been rebound to another position after this
					// request started.
					private boolean isStale() {
						return boundHolder.getPosition() != position;
					}

					@Override
					public boolean shouldLoad(Object obj) {
						return !isStale();
					}

					@Override
					public void onLoadFailed(Object obj, Exception ex) {
					}

					@Override
					public void onLoaded(Object obj, final Bitmap loadedBitmap) {
						// The staleness check runs again on the UI thread, because the view may be
						// rebound between the load finishing and the post running.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Before updating thumbnail, check if this view
								// has as same position in list as it had when loading begin.
								if (isStale())
									return;
								thumb.setThumbBitmap(loadedBitmap);
							}
						});
					}
				};
				// Tokens that are neither a File nor a Uri start no load, so the thumb stays
				// blank.
				if (imageLoadToken instanceof File) {
					thumbCache.loadThumb((File)imageLoadToken, thumbLoadListener);
				}
				else if(imageLoadToken instanceof Uri) {
					thumbCache.loadThumb((Uri)imageLoadToken, thumbLoadListener);
				}
			}

			return view;
		}

		protected View bindFileView(int position, GalleryItem item, File file, View convertView) {
			// The title is the date taken from the file name; when no date can be read it is null
			// and the title is hidden.
			return bindItemView(position, item, fileInfoExtractor.extractDate((VideoLibraryApp) activity.getApplication(), file), file, convertView);
		}

		protected int getItemLayout(GalleryItem item) {
			return AppResources.LayoutResources.gallery_item;
		}

		@Override
		public View getNonAdItemView(ITEM_TYPE item, int position, View convertView, ViewGroup parent) {
			// Non-ad items are bound with their thumb file as both the date source and the image
			// token.
			return bindFileView(position, item, item.file, convertView);
		}
	}

	protected static class ThumbFileInfoExtractor {

		public String extractDate(VideoLibraryApp app, File file)
		{
			String date = null;

			String fileName = getFileBaseName(app, file);

			final String ERROR_TAG = "ThumbFileInfoExtractor";

			Integer year = null;
			Integer month = null;
			Integer day = null;

			if (fileName.length() >= 10) {
				try {
					year = Integer.parseInt(fileName.substring(0, 4));
					month = Integer.parseInt(fileName.substring(5, 7));
					day = Integer.parseInt(fileName.substring(8, 10));
				} catch (NumberFormatException ex) {
					Log.e(ERROR_TAG, "Failed to get creation date from file " + file.getAbsolutePath());
				}
			}

			if (year != null && month != null && day != null)
				date = String.format(Locale.US, "%04d-%02d-%02d", year, month, day);

			return date;
		}

		/**
		 * Only the first matching prefix, in array order, is removed; a name matching none is
		 * returned unchanged.
		 */
		public String getFileBaseName(VideoLibraryApp app, File file) {
			String name = file.getName();
			String prefixes[] = getPrefixes(app);
			for (String prefix : prefixes) {
				if (name.startsWith(prefix)) {
					return name.substring(prefix.length());
				}
			}

			return name;
		}

		protected String[] getPrefixes(VideoLibraryApp app) {
			// Checked in this order: "video_" first, then the app's folder name followed by an
			// underscore.
			return new String[] {"video_", app.getFolderName() + "_"};
		}
	}
}
