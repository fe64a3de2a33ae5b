/*
 * Screen whose buttons hand off to outside actions: rating the app, sharing a text message,
 * writing an email, opening a licenses screen and opening a privacy-policy page in a browser.
 * onCreate sets the layout first because setupClickListeners looks up views from it. When no app
 * can handle an action, the failure is caught and shown as a short toast. The share and email
 * toasts are skipped while the activity is finishing.
 */
package com.ixdevan.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevan.R;
import com.ixdevan.utils.AppUtils;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupClickListeners();
    }

    private void setupClickListeners() {
        // The action bar gets its up button and custom title before any listener is attached.
        setupActionBar("About");

        findViewById(R.id.rateAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.rateApp(AboutActivity.this);
            }
        });

        findViewById(R.id.shareAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareApp();
                } catch (Exception e) {
                    // No toast is shown for a screen that is already closing.
                    if (!isFinishing()) {
                        Toast.makeText(AboutActivity.this, "No application found to share.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        findViewById(R.id.feedBackAndSuggestionsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The empty body is still appended, because the subject is non-null. The URI
                    // therefore ends in "&body=" with nothing after it.
                    sendEmail("support@mail.example", "IxdeVan","");
                } catch (Exception e) {
                    if (!isFinishing()) {
                        Toast.makeText(AboutActivity.this, "No application found to write email.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        findViewById(R.id.licensesTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, LicenseWebViewActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.privacyPolicyTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });
    }

    private void openPrivacyPolicy() {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/IxdeVan/privacy_policy.html"));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            // Only a missing handler is caught here. Other exceptions from startActivity pass to
            // the caller.
            Toast.makeText(this,"Couldn't find any app that can open this link.",Toast.LENGTH_SHORT).show();
        }
    }

    private void setupActionBar(String name) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The custom view was set just above, so this returns the inflated custom_action_bar
        // layout whose titleTextView receives the title.
        View view = getSupportActionBar().getCustomView();

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText(name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up button, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The link ends with this app's package name, so it points to whichever build is running.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "IxdeVan :- #1 voice recorder with skip silence feature. Try it for free.\n: https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        // No chooser is wrapped around the intent. If no app handles ACTION_SEND, the exception
        // reaches the catch in the share listener.
        startActivity(sendIntent);
    }
    /**
     * The recipient is encoded once and the subject goes in as given. The body is added only when
     * the subject is non-null, and it is encoded once.
     */
    public void sendEmail(String recipient, String subject, String content) {
        StringBuilder uriText = new StringBuilder();
        uriText.append("mailto:" + Uri.encode(recipient));
        if (subject != null) {
            uriText.append("?subject=" + subject);
            if (content != null) {
                uriText.append("&body=" + Uri.encode(content));
            }
        }

        // ACTION_SENDTO with a mailto URI limits handlers to email apps. For recipient r, subject
        // s and empty content, the URI is mailto:r?subject=s&body= once r is encoded.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText.toString()));
        startActivity(intent);
    }
}
