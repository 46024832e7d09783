package com.renrinex.jaltalio;

import android.app.Activity;
import android.os.Bundle;

import app.jaltalio.BrowserWebView;

/**
 * In-app browser for links in questions and answers. It loads the "WEB_URL" extra in a
 * BrowserWebView, whose panel has back, forward, reload and close buttons.
 */
public class JaltalioWebBrowser extends Activity {
    private BrowserWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new BrowserWebView(this);
        setContentView(webView.getLayout());
        webView.loadUrl(getIntent().getStringExtra("WEB_URL"));
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a full-screen video, as the web view's own key handling leaves that
        // case to the default.
        if (webView.hasCustomView()) {
            webView.hideCustomView();
        } else {
            super.onBackPressed();
        }
    }
}
