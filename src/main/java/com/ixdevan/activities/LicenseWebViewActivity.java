/*
 * Shows a bundled licenses HTML page from the app assets in a WebView, under an action bar titled
 * "Licenses" with an up arrow.
 */
package com.ixdevan.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevan.R;

public class LicenseWebViewActivity extends AppCompatActivity {

    private WebView webView;

    private void loadLicenses() {
        // Relies on the activity theme supplying an action bar.
        getSupportActionBar().setTitle("Licenses");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setElevation(0f);

        webView = (WebView) findViewById(R.id.licenseWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("file:///android_asset/licenses.html");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_webview);
        loadLicenses();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, finishes the activity before the default handling
        // runs.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
