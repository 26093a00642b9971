/*
 * Builds its layout in code: a padded title line above a WebView that takes all the remaining
 * height, then loads the url.
 */
package com.pelmevex.display;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The in-app browser that an ad opens: the page at the "url" extra, under the "title" extra.
 */
public class BrowserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(this);
		title.setText(getIntent().getStringExtra("title"));
		title.setPadding(16, 16, 16, 16);
		root.addView(title);
		WebView web = new WebView(this);
		// A plain WebViewClient keeps links the page follows inside this WebView instead of
		// handing them to another app.
		web.setWebViewClient(new WebViewClient());
		root.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
