package com.mobile.bizo.videolibrary;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mobile.bizo.moreapps.MoreAppsFragment;

/**
 * The about page: app name and version. The extra "showInfo" adds the full version info with an
 * upgrade button, and "showMoreApps" adds the more-apps list.
 */
public class AboutActivity extends BaseMusicActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.about_activity);
		super.onCreate(savedInstanceState);

		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView title = (TextView) findViewById(R.id.about_title);
		title.setText(getString(R.string.about_title, getApplicationInfo().loadLabel(getPackageManager()), version));

		if (getIntent().getBooleanExtra("showInfo", false)) {
			findViewById(R.id.about_info).setVisibility(View.VISIBLE);
			// As a banner view the button opens the upgrade flow; see updateBannerVisibility.
			bindBannerView(R.id.about_upgrade);
		}

		if (getIntent().getBooleanExtra("showMoreApps", false)) {
			findViewById(R.id.about_more_apps).setVisibility(View.VISIBLE);
			if (savedInstanceState == null) {
				getSupportFragmentManager().beginTransaction().add(R.id.about_more_apps, new MoreAppsFragment()).commit();
			}
		}
	}

	@Override
	protected void initContent() {
	}

	/** On the purchase path the button shows to every free user, whatever the go-pro flag. */
	@Override
	protected void updateBannerVisibility() {
		if (bannerView != null) {
			bannerView.setVisibility(UsageStore.isFullVersion(this) ? View.GONE : View.VISIBLE);
		}
	}
}
