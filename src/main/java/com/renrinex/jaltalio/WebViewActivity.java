/*
 * Shows a web page inside the app, taking the toolbar title, the page URL and whether to send an
 * auth header from the launching intent. Links followed inside the page load in the same WebView,
 * with an Auth-Token header when includeAuth is true. The back key steps back through the
 * WebView's history before it leaves the screen.
 */
package com.renrinex.jaltalio;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.jaltalio.AppPreferences;

import java.util.HashMap;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_webview);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final boolean includeAuth = getIntent().getBooleanExtra("includeAuth", false);

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The first page loads without the custom header; only navigations passing through
        // shouldOverrideUrlLoading can get it.
        webView.loadUrl(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                HashMap customHeaders = new HashMap();
                if (includeAuth) {
                    // The token is read from the stored user on each navigation.
                    String authToken = AppPreferences.of(WebViewActivity.this).getUser().getAuthToken();
                    customHeaders.put("Auth-Token", authToken);
                }
                webView.loadUrl(url, customHeaders);
                // Returning true tells the WebView this method handled the navigation, since it
                // already started the load itself.
                return true;
            }
        });
        LinearLayout layout = findViewById(R.id.webview);
        layout.addView(webView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through page history first; only with no history left does the key close the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Up closes the screen directly, whatever the web history.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
