/*
 * Settings screen that shows stored recording options and writes each change straight to shared
 * preferences. The options are automatic versus boosted mic gain, a gain multiplier from a seek
 * bar, noise reduction, touch vibration and audio source, plus a storage folder picked through the
 * system document-tree picker. setupViews attaches listeners before it loads stored values into
 * the widgets. Any load that changes a widget's state therefore runs its listener, which writes
 * the value back and sets dependent views such as gainLayout's visibility. The screen also shows
 * storage space, offers an ads-consent form, and can restore defaults by removing a fixed list of
 * keys.
 */
package com.ixdevan.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.documentfile.provider.DocumentFile;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.ixdevan.R;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AdvancedSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the last path segment of the picked tree URI and stays empty until onActivityResult
     * sets it.
     */
    private String storagePath = "";

    /**
     * Assigned at the start of setupViews, before any widget is loaded from stored values, so
     * every listener that writes through it finds it set.
     */
    private SharedPreferences prefs;
    private TextView locationTextView;
    private TextView micTextView;
    private RelativeLayout micLayout;
    private RelativeLayout gainLayout;
    private TextView gainTextView;
    private RadioGroup micRadioGroup;
    private AppCompatSeekBar gainSeekBar;
    private RelativeLayout noiseReductionLayout;
    private AppCompatCheckBox noiseReductionCheckBox;
    /**
     * Null until showConsentForm builds a form. showBuiltConsentForm checks it before calling
     * show().
     */
    private ConsentForm consentForm;
    private RelativeLayout vibrationLayout;
    private AppCompatCheckBox vibrationCheckBox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_advanced);
        setupViews();
    }

    private void setupViews() {
        // The title view must exist before views are wired, since setupActionBar reads it from the
        // custom action bar.
        setupActionBar("Advanced");

        prefs = PreferenceHelper.getPreferences(this);
        RelativeLayout storageLayout = (RelativeLayout) findViewById(R.id.storageLayout);
        micLayout = (RelativeLayout) findViewById(R.id.micLayout);
        gainLayout = (RelativeLayout) findViewById(R.id.gainLayout);
        noiseReductionLayout = (RelativeLayout) findViewById(R.id.noiceReductionModeLayout);
        vibrationLayout = (RelativeLayout) findViewById(R.id.vibrationOnTouchLayout);
        micRadioGroup = (RadioGroup) findViewById(R.id.micRadioGroup);
        TextView storageTextView = (TextView) findViewById(R.id.storageTextView);
        locationTextView = (TextView) findViewById(R.id.locationTextView);
        micTextView = (TextView) findViewById(R.id.micTextView);
        gainTextView = (TextView) findViewById(R.id.gainTextView);
        gainSeekBar = (AppCompatSeekBar) findViewById(R.id.micGainSeekBarSeekBar);
        noiseReductionCheckBox = (AppCompatCheckBox) findViewById(R.id.noiceReductionModeCheckBox);
        vibrationCheckBox = (AppCompatCheckBox) findViewById(R.id.vibrationCheckBox);

        storageLayout.setOnClickListener(this);
        // Tapping the mic row opens the audio-source popup anchored on that row.
        micLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMicPopup(micLayout);
            }
        });

        micRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only deviceAutoGainRB counts as automatic. Any other checked id, including
                // boostRB or -1 when the group is cleared, shows the gain row and stores false.
                if (checkedId == R.id.deviceAutoGainRB) {
                    gainLayout.setVisibility(View.GONE);
                    prefs.edit()
                            .putBoolean(AppUtils.autoGainKey, true)
                            .apply();
                }
                else {
                    gainLayout.setVisibility(View.VISIBLE);
                    prefs.edit()
                            .putBoolean(AppUtils.autoGainKey, false)
                            .apply();
                }
            }
        });

        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String value;
                // Below 10 the value is fixed at 1.0. Otherwise the first digit becomes the whole
                // part and the remaining digits the fraction: 25 gives 2.5, 10 gives 1.0, and 100
                // gives 1.00.
                if (progress < 10) {
                    value = "1.0";
                } else {
                    String valueStr = progress + "";
                    value = valueStr.substring(0, 1) + "." + valueStr.substring(1);
                }

                // Both the raw progress and the formatted text are stored, so setupViews can
                // restore the bar position and the label separately.
                prefs.edit()
                        .putInt(AppUtils.micGainSeekProgressKey, progress)
                        .putString(AppUtils.micGainSeekValueKey, value + "")
                        .apply();

                gainTextView.setText(value + "x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        noiseReductionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit()
                        .putBoolean(AppUtils.noiseReductionModeKey, isChecked)
                        .apply();
            }
        });

        vibrationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit()
                        .putBoolean(AppUtils.vibrationKey, isChecked)
                        .apply();
            }
        });

        // When a key is absent, as after a restore, noise reduction defaults to off and vibration
        // to on. setChecked runs the listener only if the box's state actually changes.
        noiseReductionCheckBox.setChecked(prefs.getBoolean(AppUtils.noiseReductionModeKey, false));
        vibrationCheckBox.setChecked(prefs.getBoolean(AppUtils.vibrationKey, true));
        // Checking either radio button runs the group listener, which sets gainLayout's visibility
        // and rewrites autoGainKey with the same value.
        if (prefs.getBoolean(AppUtils.autoGainKey, true)) {
            ((AppCompatRadioButton) findViewById(R.id.deviceAutoGainRB)).setChecked(true);
        }
        else {
            ((AppCompatRadioButton) findViewById(R.id.boostRB)).setChecked(true);
        }

        // A stored progress other than 0 runs onProgressChanged, which rewrites both gain keys.
        // The label is then set from the stored string, defaulting to 1.0.
        gainSeekBar.setProgress(prefs.getInt(AppUtils.micGainSeekProgressKey, 0));
        gainTextView.setText(prefs.getString(AppUtils.micGainSeekValueKey, "1.0") + "x");

        // Only the three known source strings set the label. Any other stored value leaves the
        // text as laid out.
        String option = PreferenceHelper.getPreferences(getApplicationContext()).getString(AppUtils.sourceKey, "Default");
        if (option.equals("Default")) {
            micTextView.setText("Audio Source : Default");
        } else if (option.equals("Mic")) {
            micTextView.setText("Audio Source : Mic");
        } else if (option.equals("MicEnhanced")) {
            micTextView.setText("Audio Source : Mic Enhanced");
        }

        // The label shows a path built from external storage and the app_name string. storageKey
        // is not read here.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name);
        locationTextView.setText(path);

        // If reading usable or total space throws, the line shows a fixed message instead of
        // sizes.
        try {
            // Usable space comes first and total space second, giving text like "Space : A /T"
            // after formatFileSize.
            String availableSpace = AppUtils.formatFileSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/").getUsableSpace());
            String totalSpace = (AppUtils.formatFileSize(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/").getTotalSpace()));
            ((TextView) findViewById(R.id.spaceLeftTextView)).setText(
                    "Space : " + availableSpace + " /" + totalSpace
            );
        } catch (Exception e) {
            ((TextView) findViewById(R.id.spaceLeftTextView)).setText(
                    "Space : Not able to calculate"
            );
        }

        // The restore button has its own listener, which opens a confirmation dialog before
        // anything is removed.
        findViewById(R.id.restoreSettingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRestoreDefaultsDialog();
            }
        });

        // Tapping anywhere on the row toggles the box, which runs its listener and saves the new
        // state.
        noiseReductionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noiseReductionCheckBox.toggle();
            }
        });

        // Tapping anywhere on the vibration row toggles its box in the same way.
        vibrationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationCheckBox.toggle();
            }
        });

        findViewById(R.id.adsConsentTV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConsentForm();
            }
        });

        // The consent link is hidden when ConsentInformation.isRequestLocationInEeaOrUnknown() is false, or when the purchase
        // flag is set.
        if (!ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown()) {
            findViewById(R.id.adsConsentTV).setVisibility(View.GONE);
        } else if (PreferenceHelper.getPreferences(this)
                .getBoolean(AppUtils.purchaseFlagKey, false)) {
            findViewById(R.id.adsConsentTV).setVisibility(View.GONE);
        }
    }

    private void showConsentForm() {
        // privacyUrl stays null if the literal fails to parse, and the builder receives it either
        // way.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("http://app.example/IxdeVan/privacy_policy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
        builder.withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                if (!userPrefersAdFree) {
                    switch (consentStatus) {
                        case PERSONALIZED:
                            setConsentPersonalized();
                            break;
                        case NON_PERSONALIZED:
                            setConsentNonPersonalized();
                            break;
                        case UNKNOWN:
                            setConsentUnknown();
                            break;
                    }
                }
            }

            @Override
            public void onConsentFormError(String s) {
                Toast.makeText(AdvancedSettingsActivity.this, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onConsentFormLoaded() {
                // The form is shown from this load callback. A toast appears only when no form was
                // built and the activity is still running.
                if (!showBuiltConsentForm() && !isFinishing()) {
                    Toast.makeText(AdvancedSettingsActivity.this, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onConsentFormOpened() {

            }
        });
        // Only the personalized and non-personalized options are requested. No ad-free option is
        // added.
        builder.withPersonalizedAdsOption();
        builder.withNonPersonalizedAdsOption();
        // The form is stored before load() starts, so the loaded callback can find it through
        // showBuiltConsentForm.
        consentForm = builder.build();
        consentForm.load();
    }

    private void setConsentUnknown() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
    }

    private void setupActionBar(String name) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View view = getSupportActionBar().getCustomView();

        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        titleTextView.setText(name);
    }

    /**
     * Returns false only while no form has been built. While the activity is finishing, show() is
     * skipped but true is still returned.
     */
    private boolean showBuiltConsentForm() {
        if (consentForm == null) {
            return false;
        }
        if (!isFinishing()) {
            consentForm.show();
        }
        return true;
    }

    private void showMicPopup(View anchorView) {
        // Focusable and outside-touchable, with a background drawable set, let a tap outside the
        // popup or the back key dismiss it.
        final PopupWindow popup = new PopupWindow();
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        popup.setWidth(FrameLayout.LayoutParams.WRAP_CONTENT);

        View layout = View.inflate(this, R.layout.mic_pop_layout, null);

        popup.setContentView(layout);

        layout.findViewById(R.id.defaultLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option stores one of the three strings setupViews recognizes ("Default",
                // "Mic", "MicEnhanced"), updates the label to match and closes the popup.
                prefs.edit().putString(AppUtils.sourceKey, "Default").apply();
                micTextView.setText("Audio Source : Default");
                popup.dismiss();
            }
        });

        layout.findViewById(R.id.mainMicLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString(AppUtils.sourceKey, "Mic").apply();
                micTextView.setText("Audio Source : Mic");
                popup.dismiss();
            }
        });

        layout.findViewById(R.id.micEnhancedLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putString(AppUtils.sourceKey, "MicEnhanced").apply();
                micTextView.setText("Audio Source : Mic Enhanced");
                popup.dismiss();
            }
        });

        // Gravity.CENTER places the popup at the window's center, offset by 10 pixels on each
        // axis. The anchor view only supplies the window.
        popup.showAtLocation(anchorView, Gravity.CENTER, 10, 10);
    }

    private void setConsentNonPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
    }

    private void setConsentPersonalized() {
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.PERSONALIZED);
    }

    /**
     * Removes the listed keys so that each read falls back to its getter's default. Keys not
     * listed, such as storageKey, keep their stored values.
     */
    private void showRestoreDefaultsDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure want to restore settings to default?");

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The removal is applied asynchronously. Resetting the widgets below runs their
                // listeners whenever state changes, so some keys are written back at once, with
                // the same values their getters would default to.
                PreferenceHelper.getPreferences(AdvancedSettingsActivity.this).edit()
                        .remove(AppUtils.bitrateKey)
                        .remove(AppUtils.audioChannelsKey)
                        .remove(AppUtils.fontColorKey)
                        .remove(AppUtils.fontColorVisualizerKey)
                        .remove(AppUtils.skipSilProgressKey)
                        .remove(AppUtils.skipSilValueKey)
                        .remove(AppUtils.noiseReductionModeKey)
                        .remove(AppUtils.autoGainKey)
                        .remove(AppUtils.micGainSeekProgressKey)
                        .remove(AppUtils.screenOnFlagKey)
                        .remove(AppUtils.vibrationKey)
                        .remove(AppUtils.pauseFlagKey)
                        .remove(AppUtils.micGainSeekValueKey)
                        .remove(AppUtils.sourceKey)
                        .apply();

                ((AppCompatRadioButton) findViewById(R.id.deviceAutoGainRB)).setChecked(true);
                noiseReductionCheckBox.setChecked(false);
                // Progress 0 maps to the value 1.0 in the seek bar listener. If the bar is already
                // at 0, no listener runs.
                gainSeekBar.setProgress(0);
                // Set directly because checking an already-checked radio button does not run the
                // group listener.
                gainLayout.setVisibility(View.GONE);
                micTextView.setText("Audio Source : Default");
                vibrationCheckBox.setChecked(true);
                Toast.makeText(AdvancedSettingsActivity.this, "Restored to default.", Toast.LENGTH_SHORT).show();
            }
        });

        // A null listener makes "No" only close the dialog.
        builder.setNegativeButton("No", null);
        builder.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only RESULT_OK is handled. A cancelled picker leaves the storage setting unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            Uri uri = resultData.getData();
            // Perform operations on the document using its URI.
            DocumentFile pickedDir = DocumentFile.fromTreeUri(this, uri);
            // The stored location is this URI segment plus the subfolder name. It is shown as
            // text, not used as a file path here.
            storagePath = uri.getLastPathSegment();
            // List all existing files inside picked directory
            for (DocumentFile file : pickedDir.listFiles()) {
                Log.d("Advanced", "Found file " + file.getName() + " with size " + file.length());
            }

            // Persisting the read and write grants keeps access to the picked tree after the app
            // restarts.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // The storage key and label change only when the subfolder exists after the create
            // call.
            if ((pickedDir.createDirectory("IxdeVan").exists())) {
                Toast.makeText(this, "Result : true", Toast.LENGTH_SHORT).show();
                PreferenceHelper.getPreferences(AdvancedSettingsActivity.this)
                        .edit()
                        .putString(AppUtils.storageKey, storagePath + "/IxdeVan")
                        .apply();
                locationTextView.setText(storagePath + "/IxdeVan");
            }

        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.restoreSettingsBtn:

                break;
            case R.id.storageLayout:
                // Opens the system folder picker. The chosen tree comes back in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 1);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the up arrow, acts as the back key.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
