/*
 * Page viewer: the caller passes the title and address as intent extras, and a WebView made in
 * code becomes the whole content view, so it is the only child of the content frame.
 */
package com.ixlerio.radio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixlerio.radio.constanst.IMyRadiosConstants;

/**
 * Shows the KEY_HEADER extra as its title and loads the KEY_URL extra in a WebView.
 */
public class ShowUrlActivity extends Activity implements IMyRadiosConstants {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra(KEY_HEADER));
		WebView mWebView = new WebView(this);
		// Links and redirects stay in this WebView.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);
		mWebView.loadUrl(getIntent().getStringExtra(KEY_URL));
	}
}
