/*
 * Opens the URL passed in the "link" extra in a full-screen WebView. Setting a WebViewClient keeps
 * the pages the link leads to inside this WebView instead of handing them to another app.
 */
package com.zaltefen.asb;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the banner's link, given as "link", inside the app.
 */
public class ViewWeb extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView wv = new WebView(this);
        wv.setWebViewClient(new WebViewClient());
        setContentView(wv);
        wv.loadUrl(getIntent().getStringExtra("link"));
    }
}
