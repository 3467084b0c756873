/*
 * Configures the video library application for this app by overriding VideoLibraryApp hooks. It
 * supplies the editor and frame-chooser activities, fixed identifier and URL strings, constant
 * feature flags, a built-in list of extra videos and crash-report settings. Each method returns a
 * literal value or builds one from library helpers, and no state is kept between calls.
 */
package com.mobile.bizo.loop;

import android.app.Activity;
import android.content.Intent;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.videolibrary.ExtraItem;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.util.LinkedList;
import java.util.List;

import org.acra.config.CoreConfigurationBuilder;

public class LoopApp extends VideoLibraryApp {

	@Override
	public Class<? extends Activity> getVideoEditorActivityClass() {
		// The library uses this class as its video editor screen.
		return LoopVideoEditor.class;
	}

	@Override
	public Intent createFrameChooserIntent() {
		// The intent is built from the application context, so it does not depend on any
		// particular activity.
		return new Intent(getApplicationContext(), LoopFrameChooser.class);
	}

	@Override
	public String getUsersContentRewardedAdUnitId() {
		return "TODO";
	}

	@Override
	public String getTermsKey() {
		return null;
	}

	@Override
	public String getAppUrl() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public String getShareUrl() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public String getAdUnitId() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public String getAlternativeAdUnitId() {
		return "YOUR_AD_UNIT_ID";
	}

	@Override
	public boolean isBetaBuild() {
		// The beta, network-required and profile-support flags are constant true values, not
		// settings read at runtime.
		return true;
	}

	@Override
	public String getFolderName() {
		// getFaqUrl returns the same "Loop" string as the folder name.
		return "Loop";
	}

	@Override
	public String getFaqUrl() {
		return "Loop";
	}

	@Override
	public String getPromoMessage(Activity activity) {
		// Passes true and the current shouldShowPromo() result to the shared promo builder.
		return buildPromoMessage(activity, true, shouldShowPromo());
	}

	@Override
	public String getProKey() {
		return "TODO";
	}

	@Override
	public String getSecondaryKey() {
		return "TODO";
	}

	@Override
	public String getBannerUrl() {
		return "546E4CB39D3C33CC39E378EE697A84";
	}

	@Override
	public List<ExtraItem> getExtraItems() {
        // A new list is built on every call, so a caller that changes the list does not affect
        // later calls; all five entries share one channel id and the same flag values, and only
        // the last has a different timestamp string.
        List<ExtraItem> extraItems = new LinkedList<ExtraItem>();
        extraItems.add(new ExtraItem("nswYe2x4vio", "UCEHH4xPOBAUzX7rLr8kA6wQ", "Loop in Prambanan", "https://i.ytimg.com/vi/nswYe2x4vio/hqdefault.jpg", 32807, true, "2020-03-02 03:35:58", false, false));
        extraItems.add(new ExtraItem("P7njogh0_xg", "UCEHH4xPOBAUzX7rLr8kA6wQ", "Loop in Java", "https://i.ytimg.com/vi/P7njogh0_xg/hqdefault.jpg", 32807, true, "2020-03-02 03:35:58", false, false));
        extraItems.add(new ExtraItem("g9bG-w3n6H0", "UCEHH4xPOBAUzX7rLr8kA6wQ", "Rainy Loop", "https://i.ytimg.com/vi/g9bG-w3n6H0/hqdefault.jpg", 32807, true, "2020-03-02 03:35:58", false, false));
        extraItems.add(new ExtraItem("_e6JTejdQHE", "UCEHH4xPOBAUzX7rLr8kA6wQ", "Water jump loop", "https://i.ytimg.com/vi/_e6JTejdQHE/hqdefault.jpg", 32807, true, "2020-03-02 03:35:58", false, false));
        extraItems.add(new ExtraItem("_wDV5Hoa1BA", "UCEHH4xPOBAUzX7rLr8kA6wQ", "Moto traffic loop", "https://i.ytimg.com/vi/_wDV5Hoa1BA/hqdefault.jpg", 32807, true, "2020-03-01 03:35:58", false, false));

        return extraItems;
    }

	@Override
	public String getTermsUrl() {
		return "TODO";
	}

	@Override
	protected String getDefaultFileName() {
		return "00000000-0000-0000-0000-000000000000";
	}

	@Override
	public String getSignupUrl() {
		return null;
	}

	@Override
	public boolean isNetworkRequired() {
		return true;
	}

	@Override
	public boolean hasProfileSupport() {
		return true;
	}

	@Override
	public String getNativeAdUnitId() {
		return "TODO";
	}

	@Override
	public String getUsersContentUrl() {
		// The URL is built from the library's HOMECLOUD_IP constant with a fixed https path.
		return "https://" + AppLibraryApp.HOMECLOUD_IP + "/cgi/LoopYoutube";
	}

	@Override
	protected boolean isACRAEenabled() {
		return true;
	}

	@Override
	protected CoreConfigurationBuilder configureACRA() {
		// Reports go to the form URI derived from "acra-loop", and the "loggerPreferences" shared
		// preferences are added to each crash report.
		return configureACRAlyzer(getACRAlyzerFormUri("acra-loop"), "REPORTER_LOGIN", "REPORTER_PASSWORD").setAdditionalSharedPreferences("loggerPreferences");
	}

    @Override
    public String getHdRewardedAdUnitId() {
        return "TODO";
    }

	@Override
	public String getAltPromoCode() {
		return "";
	}

	@Override
	public String getSecondaryUrl() {
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnzy8ZSd+fvJ6mN4eKiWd7zrzrTl+3UtrhbmfOzCE2qhW7/V0l/0xBWjc57yYzztYTfCT8yUlv0D+W5J9HbYAPBtGn2dQPBFeo3tWchvuMGMyf6dLlMaleOIqShPQ8xNBAEcPbNcu76DadxamL8A3ZiJB4RttQnDwJbcZebGlTmvRXJBj2NoiGCA4PHf7Vsdur6CSL8gNaZzgkTmAeUR6picwgNVyjR/fB3hURlI1hiO35dIkfwDrK1+Ush6BrOTYxHs5h+vCWTK1UiZ0jnj/dpM+PEgZlwXXEWLR9UIKBrZXsHccVdfEYQ2BSSp/IuAtC8B7LMUQWVhsDpbw+PW8tQIDAQAB";
	}

}
