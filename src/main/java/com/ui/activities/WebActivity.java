/*
 * Shows a web page in a WebView with JavaScript allowed, taking the URL and the toolbar title from
 * the intent.
 */
package com.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.localhookupdating.android.R;

public class WebActivity extends BaseActivity {

    WebView webView;

    TextView titleView;

    String url;
    String title;
    private void bindViews() {
        titleView = findViewById(R.id.toolbar_title);
        webView = findViewById(R.id.webview);
    }

    private void setupViews() {
        title = getIntent().getStringExtra(".webviewTitleExtra");
        url = getIntent().getStringExtra(".webviewUrlExtra");

        titleView.setText(title);

        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.loadUrl(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        bindViews();
        setupViews();
    }
}
