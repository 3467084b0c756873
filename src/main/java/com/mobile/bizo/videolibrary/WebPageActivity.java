/*
 * Shows one web page in a WebView, with the URL and an optional title taken from the intent that
 * createIntent builds. The back key and the action bar's up button both step back through the page
 * history first, and leave the activity only when there is no history left.
 */
package com.mobile.bizo.videolibrary;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebPageActivity extends BaseActivity {
	protected static final String URL_EXTRA = "url";
	protected static final String TITLE_EXTRA = "title";

	protected WebView webView;
	
	public static Intent createIntent(Context context, String url, String title) {
		Intent result = new Intent(context, WebPageActivity.class);
		result.putExtra(WebPageActivity.URL_EXTRA, url);
		result.putExtra(WebPageActivity.TITLE_EXTRA, title);
		return result;
	}
	
	protected boolean goBackInWebView() {
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		
		return false;
	}

	@Override
	public void onBackPressed() {
		// Go back in webview or finish activity.
		if(!goBackInWebView()) {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutResources.activity_web_page);

		ActionBar appBar = getActionBar();
		if (appBar != null) {
			appBar.setDisplayHomeAsUpEnabled(true);
			String title = getIntent().getStringExtra(TITLE_EXTRA);
			// An empty or missing title leaves the action bar's default title in place.
			if (!TextUtils.isEmpty(title)) {
				appBar.setTitle(title);
			}
		}

		webView = (WebView) findViewById(AppResources.IdResources.web_view);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link loading inside this WebView instead of handing
				// it to another app.
				return false;
			}
		});

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webView.loadUrl(getIntent().getStringExtra(URL_EXTRA));
	}
	
	@Override
	protected void initContent() {
		// Not needed
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch(item.getItemId()) {
		// Behaves like the back key, except that with no history left it calls finish directly
		// instead of the inherited back handling.
		case android.R.id.home:
			// Go back in webview or finish activity.
			if(!goBackInWebView()) {
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
