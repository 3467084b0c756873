/*
 * Fragment form of the more apps screen. It inflates the same layout and loads banner entries
 * through MoreAppsActivity's static helpers, with the same built-in fallback. It lays out the
 * entries and opens their links the same way. The title can be set at any time through
 * setTitleText; it is applied at once if the view exists and the fragment is attached, and again
 * when the view is created.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

public class MoreAppsFragment extends Fragment {
	protected LinearLayout mainLayout;

	protected String titleText;

	protected TextFitTextView titleTextView;

	protected LinearLayout bannersLayout;
	private static final int LANDSCAPE_PERCENTAGE_WIDTH = 50;
	private static final int PORTRAIT_PERCENTAGE_WIDTH = 80;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.more_apps, container, false);


		titleTextView = (TextFitTextView) rootView.findViewById(R.id.title_text_view);
		updateTitleText();

		bannersLayout = (LinearLayout) rootView.findViewById(R.id.banners_parent_layout);

		List<? extends AppData> appDataList = MoreAppsActivity.createDownloadedMoreAppsData(getActivity());

		if (appDataList == null || appDataList.isEmpty()) {
			appDataList = MoreAppsActivity.createDefaultMoreAppsData(getActivity());
		}

		int percentageWidth;
		// check which orientation is in use now
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			percentageWidth = LANDSCAPE_PERCENTAGE_WIDTH;
		} else {
			percentageWidth = PORTRAIT_PERCENTAGE_WIDTH;
		}

		for (final AppData appData : appDataList) {
            LinearLayout layout = new LinearLayout(getActivity());
            bannersLayout.addView(layout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            layout.setWeightSum(100);

            StrechableImageView image = new StrechableImageView(getActivity());
            // Zero width plus a weight of 50 or 80 against the row's weight sum of 100 makes the
            // banner take that percentage of the row width.
            layout.addView(image, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, percentageWidth));
            
			image.setImageDrawable(appData.getBannerDrawable(getActivity().getApplicationContext()));

			image.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showPage(appData.getLink());
				}
			});
		}

		return rootView;
	}

	public void setTitleText(String text) {
		this.titleText = text;

		updateTitleText();
	}

	/**
	 * Does nothing before onCreateView sets titleTextView, or while the fragment is detached,
	 * since getString needs an attached fragment. onCreateView calls it again, so a title set
	 * earlier still shows. Without a custom title it shows the more_apps_title string upper-cased
	 * for the default locale.
	 */
	private synchronized void updateTitleText() {
		if (titleTextView != null && isAdded()) {
			String text = titleText != null ? titleText : getString(R.string.more_apps_title).toUpperCase(Locale.getDefault());
			titleTextView.setText(text);
		}
	}

	/**
	 * Opens the link only if some activity resolves the intent; otherwise the tap is ignored.
	 */
	private void showPage(String goStr) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(goStr));
		PackageManager pm = getActivity().getPackageManager();
		if (pm.queryIntentActivities(intent, 0).size() > 0) {
			startActivity(intent);
		}
	}
}
