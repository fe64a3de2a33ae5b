/*
 * Lists several other apps as tappable layouts, each opening a store listing for a fixed package
 * name through openAppListing. The action bar shows an up arrow, and selecting any menu item
 * finishes the activity.
 */
package com.ixdevan.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevan.R;

public class MoreAppsActivity extends AppCompatActivity {


    private void setupAppLinks() {
        getSupportActionBar().setTitle("More Apps");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each layout maps to one hard-coded package name; a new entry needs both a view with a
        // matching ID in the layout and a listener here.
        findViewById(R.id.rapidScannerLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.cam.scanner");
            }
        });
        findViewById(R.id.playInfoLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.device.servicesinfo");
            }
        });
        findViewById(R.id.ringTingLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.ringting.cutter");
            }
        });
        findViewById(R.id.quisqueLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.quisque");
            }
        });
        findViewById(R.id.ragduLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.ragdo");
            }
        });
        findViewById(R.id.jHanumanCLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppListing("com.jaihanumanchalisa");
            }
        });
    }

    /**
     * Tries the market scheme first, which an installed store app handles; if no activity accepts
     * it, ActivityNotFoundException leads to the web listing for the same package name.
     */
    public void openAppListing(String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            // The https fallback opens the same listing in whatever app handles web links.
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_apps_screen);
        setupAppLinks();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
