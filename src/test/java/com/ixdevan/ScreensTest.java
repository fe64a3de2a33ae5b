/*
 * Walks through the app's screens other than recording and the list: the navigation drawer,
 * settings and advanced settings, the rate prompt, about and more-apps pages, and the splash
 * permission flow. Each test launches activities through AppHost, clicks views, and checks stored
 * preferences, shown texts and the intents the activities start, read in order from Robolectric's
 * queue through started. Test doubles fill in platform parts where needed. handle registers viewer
 * apps by link scheme, MonoOnlyAudioRecord makes stereo capture unsupported, and Folders serves a
 * document tree backed by real files.
 */
package com.ixdevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixdevan.activities.AboutActivity;
import com.ixdevan.activities.AdvancedSettingsActivity;
import com.ixdevan.activities.LicenseWebViewActivity;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.activities.MoreAppsActivity;
import com.ixdevan.activities.MyRecordingsActivity;
import com.ixdevan.activities.SplashActivity;
import com.ixdevan.iab.BillerActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.recorder.RecorderFragment;
import app.recorder.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Prefix of the store app's link for a package; HTTPS below is the web fallback with the same
     * role.
     */
    private static final String MARKET = "market://details?id=";
    private static final String HTTPS = "https://play.google.com/store/apps/details?id=";
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        app = AppHost.setUp();
        prefs = PreferenceHelper.getPreferences(app);
    }

    @Test
    public void drawerItemsDoTheirJobsAndBackClosesTheDrawerFirst() {
        main = AppHost.launchMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The drawer toggle is an image button inside the toolbar; clicking each one found opens
        // the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back closes an open drawer without finishing the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        AppHost.nav(main, R.id.nav_settings);
        assertTrue(fragment() instanceof SettingsFragment);
        // The skip-silence box belongs to the recorder page and is hidden on the settings page.
        assertEquals(View.GONE, main.getSkipSilenceCheckBox().getVisibility());
        AppHost.nav(main, R.id.nav_recorder);
        assertTrue(fragment() instanceof RecorderFragment);
        assertEquals(View.VISIBLE, main.getSkipSilenceCheckBox().getVisibility());
        int[] items = {R.id.nav_recordings, R.id.nav_about, R.id.nav_more_apps, R.id.nav_go_pro};
        Class<?>[] screens = {MyRecordingsActivity.class, AboutActivity.class, MoreAppsActivity.class, BillerActivity.class};
        // Each item starts its own activity; started pops the queued intents in order.
        for (int i = 0; i < items.length; i++) {
            AppHost.nav(main, items[i]);
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
        AppHost.nav(main, R.id.nav_share);
        Intent share = started(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(HTTPS + "com.ixdevan"));
        // The drawer is closed now, so back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void rateUpdateAndMoreAppsFallBackToHttpsWhenNoAppTakesTheMarketLink() throws Exception {
        // From here, only intents that some registered activity can handle actually start; the
        // code has to fall back for the rest.
        shadowOf(app).checkActivities(true);
        // Only https links have a viewer, so the market link fails and the web link is started
        // instead.
        handle("https");
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_rate_app);
        assertEquals(HTTPS + "com.ixdevan", started(main).getDataString());
        AppHost.nav(main, R.id.nav_more_apps);
        MoreAppsActivity more = AppHost.next(main, MoreAppsActivity.class);
        more.findViewById(R.id.ragduLayout).performClick();
        assertEquals(HTTPS + "com.ragdo", started(more).getDataString());
        // Once a market viewer exists, the market link goes through directly.
        handle("market");
        AppHost.nav(main, R.id.nav_update);
        assertEquals(MARKET + "com.ixdevan", started(main).getDataString());
    }

    @Test
    public void rateDialogComesOnTheThirdLaunchLaterDefersItAndRateEndsIt() {
        // Seven launches in a row, each checked for a newly shown dialog.
        for (int launch = 1; launch <= 7; launch++) {
            Dialog before = ShadowDialog.getLatestDialog();
            main = AppHost.launchMain();
            // Compares against the latest dialog before this launch, so only a dialog this launch
            // showed counts.
            Dialog shown = ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
            // The dialog comes at launch 3. Later brings it back three launches on, at 6, and Rate
            // there stops it, so launch 7 shows none.
            assertEquals("launch " + launch, launch == 3 || launch == 6, shown != null);
            if (launch == 3) {
                assertEquals("Rate IxdeVan", shadowOf(shown).getTitle().toString());
                AppHost.press(shown, DialogInterface.BUTTON_NEUTRAL);
            } else if (launch == 6) {
                AppHost.press(shown, DialogInterface.BUTTON_POSITIVE);
                assertEquals(MARKET + "com.ixdevan", started(main).getDataString());
            }
        }
    }

    @Test
    public void purchaserGetsTheProMenuNoAdAreaAndNoConsentLink() {
        // Before purchase, the advanced screen offers the ads consent link.
        assertEquals(View.VISIBLE, advanced().findViewById(R.id.adsConsentTV).getVisibility());
        prefs.edit().putBoolean(AppUtils.purchaseFlagKey, true).apply();
        // Relaunches after setting the flag; main now holds this newer launch, which the menu and
        // ad checks below read.
        AdvancedSettingsActivity advanced = advanced();
        assertEquals(View.GONE, advanced.findViewById(R.id.adsConsentTV).getVisibility());
        NavigationView menu = main.findViewById(R.id.nav_view);
        assertNull(menu.getMenu().findItem(R.id.nav_go_pro));
        assertNotNull(menu.getMenu().findItem(R.id.nav_update));
        assertEquals(View.GONE, main.findViewById(R.id.adsLayout).getVisibility());
    }

    @Test
    public void settingsRowsStoreTheChoicesAndAdvancedOpensItsScreen() {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_settings);
        assertEquals("Sample Rate : 16000 Hz", text(R.id.bitrateTextView));
        // Opens the sample-rate popup, whose root holds one text row per supported rate.
        ViewGroup rates = (ViewGroup) popup(R.id.bitrateLayout, R.id.mainSampleRootLayout);
        int[] supported = {8000, 11025, 16000, 22050, 32000, 44100};
        assertEquals(supported.length, rates.getChildCount());
        for (int i = 0; i < supported.length; i++) {
            assertEquals(supported[i] + " Hz", ((TextView) rates.getChildAt(i)).getText().toString());
        }
        // Index 3 is 22050 Hz; choosing it stores the rate and closes the popup.
        rates.getChildAt(3).performClick();
        assertEquals(22050, prefs.getInt(AppUtils.bitrateKey, 0));
        assertEquals("Sample Rate : 22050 Hz", text(R.id.bitrateTextView));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
        popup(R.id.channelLayout, R.id.stereoLayout).performClick();
        assertEquals(2, prefs.getInt(AppUtils.audioChannelsKey, 0));
        assertEquals("Channel : STEREO", text(R.id.channelTextView));
        int[] formats = {R.id.wavLayout, R.id.amrLayout, R.id.mp3Layout};
        String[] names = {"wav", "amr", "mp3"};
        for (int i = 0; i < formats.length; i++) {
            popup(R.id.audioFormatLayout, formats[i]).performClick();
            assertEquals("." + names[i], prefs.getString(AppUtils.formatKey, ""));
            assertEquals("Format : " + names[i].toUpperCase(), text(R.id.formatTextView));
        }
        // Reopening settings reads the stored format back.
        AppHost.nav(main, R.id.nav_settings);
        assertEquals("Format : MP3", text(R.id.formatTextView));

        main.findViewById(R.id.keepScreenOnCheckBox).performClick();
        main.findViewById(R.id.pauseWhileCallCheckBox).performClick();
        assertTrue(prefs.getBoolean(AppUtils.screenOnFlagKey, false));
        assertFalse(prefs.getBoolean(AppUtils.pauseFlagKey, true));
        SeekBar sensitivity = main.findViewById(R.id.skipSilSenSeekBar);
        // The stored value is progress × 10: 30 gives 300 and 31 gives 310, while the raw progress
        // is stored too.
        sensitivity.setProgress(30);
        assertEquals(300, prefs.getInt(AppUtils.skipSilValueKey, 0));
        assertEquals(30, prefs.getInt(AppUtils.skipSilProgressKey, 0));
        sensitivity.setProgress(31);
        assertEquals(310, prefs.getInt(AppUtils.skipSilValueKey, 0));
        main.findViewById(R.id.advancedLayout).performClick();
        assertEquals(AdvancedSettingsActivity.class.getName(), started(main).getComponent().getClassName());
    }

    @Test
    @Config(shadows = MonoOnlyAudioRecord.class)
    public void anUnsupportedChannelModeToastsAndStoresNothing() {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_settings);
        View stereo = popup(R.id.channelLayout, R.id.stereoLayout);
        stereo.performClick();
        assertEquals("Stereo mode not supported.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(AppUtils.audioChannelsKey));
        // The popup stays open after a refusal, so another choice can still be made from it.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        stereo.getRootView().findViewById(R.id.monoLayout).performClick();
        assertEquals(1, prefs.getInt(AppUtils.audioChannelsKey, 0));
        assertEquals("Channel : MONO", text(R.id.channelTextView));
    }

    @Test
    public void colourPickerOkStoresTheColourAndCancelStoresNothing() {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_settings);
        main.findViewById(R.id.countingColorLayout).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2's text is the colour string the picker stores.
        String picked = picker.getListView().getAdapter().getItem(2).toString().trim();
        shadowOf(picker).clickOnItem(2);
        AppHost.press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(picked, prefs.getString(AppUtils.fontColorKey, ""));
        int swatch = ((ColorDrawable) main.findViewById(R.id.timerColorView).getBackground()).getColor();
        // The stored string matches the swatch colour written as eight upper-case hex digits,
        // alpha first.
        assertEquals(picked, String.format("#%08X", swatch));
        main.findViewById(R.id.visualizerColorLayout).performClick();
        picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(2);
        // Cancel after selecting stores nothing for the visualizer colour.
        AppHost.press(picker, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.contains(AppUtils.fontColorVisualizerKey));
    }

    @Test
    public void advancedControlsStoreTheirSettings() {
        AdvancedSettingsActivity advanced = advanced();
        // Each source has a stored id and a shown label; only the enhanced mic differs between the
        // two, by a space.
        int[] sources = {R.id.mainMicLayout, R.id.micEnhancedLayout, R.id.defaultLayout};
        String[] stored = {"Mic", "MicEnhanced", "Default"};
        String[] labels = {"Mic", "Mic Enhanced", "Default"};
        for (int i = 0; i < sources.length; i++) {
            advanced.findViewById(R.id.micLayout).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(sources[i]).performClick();
            assertEquals(stored[i], prefs.getString(AppUtils.sourceKey, ""));
            assertEquals("Audio Source : " + labels[i], ((TextView) advanced.findViewById(R.id.micTextView)).getText().toString());
        }
        View gainRow = advanced.findViewById(R.id.gainLayout);
        assertEquals(View.GONE, gainRow.getVisibility());
        // Boost means manual gain: the gain row shows and auto gain is stored as off.
        advanced.findViewById(R.id.boostRB).performClick();
        assertEquals(View.VISIBLE, gainRow.getVisibility());
        assertFalse(prefs.getBoolean(AppUtils.autoGainKey, true));
        SeekBar gain = advanced.findViewById(R.id.micGainSeekBarSeekBar);
        // Progress 25 maps to 2.5 in tenths. Progress 9 would be 0.9 on that scale, yet 1.0 is
        // stored.
        gain.setProgress(25);
        assertEquals(25, prefs.getInt(AppUtils.micGainSeekProgressKey, 0));
        assertEquals("2.5", prefs.getString(AppUtils.micGainSeekValueKey, ""));
        assertEquals("2.5x", ((TextView) advanced.findViewById(R.id.gainTextView)).getText().toString());
        gain.setProgress(9);
        assertEquals("1.0", prefs.getString(AppUtils.micGainSeekValueKey, ""));
        advanced.findViewById(R.id.deviceAutoGainRB).performClick();
        assertEquals(View.GONE, gainRow.getVisibility());
        assertTrue(prefs.getBoolean(AppUtils.autoGainKey, false));
        // Tapping a whole row toggles its check box, flipping both stored flags.
        advanced.findViewById(R.id.noiceReductionModeLayout).performClick();
        advanced.findViewById(R.id.vibrationOnTouchLayout).performClick();
        assertTrue(prefs.getBoolean(AppUtils.noiseReductionModeKey, false));
        assertFalse(prefs.getBoolean(AppUtils.vibrationKey, true));
        assertTrue(((CompoundButton) advanced.findViewById(R.id.noiceReductionModeCheckBox)).isChecked());
        assertFalse(((CompoundButton) advanced.findViewById(R.id.vibrationCheckBox)).isChecked());
    }

    @Test
    public void restoreDefaultsYesRemovesTheListedKeysAndResetsTheControlsNoKeepsThem() {
        String[] listed = {AppUtils.bitrateKey, AppUtils.audioChannelsKey, AppUtils.fontColorKey,
                AppUtils.fontColorVisualizerKey, AppUtils.skipSilProgressKey, AppUtils.skipSilValueKey,
                AppUtils.screenOnFlagKey, AppUtils.pauseFlagKey, AppUtils.sourceKey};
        // Non-default values for the listed keys, plus four keys that restore resets to a value
        // instead of removing.
        prefs.edit().putInt(listed[0], 8000).putInt(listed[1], 2).putString(listed[2], "#000000")
                .putString(listed[3], "#000000").putInt(listed[4], 40).putInt(listed[5], 400)
                .putBoolean(listed[6], true).putBoolean(listed[7], false).putString(listed[8], "Mic").putBoolean(AppUtils.autoGainKey, false).putBoolean(AppUtils.noiseReductionModeKey, true)
                .putBoolean(AppUtils.vibrationKey, false).putInt(AppUtils.micGainSeekProgressKey, 25).apply();
        AdvancedSettingsActivity advanced = advanced();
        advanced.findViewById(R.id.restoreSettingsBtn).performClick();
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // No keeps every key and the shown controls, such as the visible gain row.
        for (String key : listed) assertTrue(key, prefs.contains(key));
        assertEquals(View.VISIBLE, advanced.findViewById(R.id.gainLayout).getVisibility());
        advanced.findViewById(R.id.restoreSettingsBtn).performClick();
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes removes the listed keys but writes defaults for the rest: auto gain on, noise
        // reduction off, vibration on and gain progress 0, with the controls following.
        for (String key : listed) assertFalse(key, prefs.contains(key));
        assertTrue(prefs.getBoolean(AppUtils.autoGainKey, false));
        assertFalse(prefs.getBoolean(AppUtils.noiseReductionModeKey, true));
        assertTrue(prefs.getBoolean(AppUtils.vibrationKey, false));
        assertEquals(0, prefs.getInt(AppUtils.micGainSeekProgressKey, -1));
        assertEquals(View.GONE, advanced.findViewById(R.id.gainLayout).getVisibility());
        assertTrue(((CompoundButton) advanced.findViewById(R.id.deviceAutoGainRB)).isChecked());
        assertEquals(0, ((SeekBar) advanced.findViewById(R.id.micGainSeekBarSeekBar)).getProgress());
        assertEquals("Restored to default.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageRowPicksAFolderAndMakesTheAppFolderInIt() {
        // A real folder, exposed by Folders under its path.
        File picked = new File(app.getFilesDir(), "picked");
        picked.mkdirs();
        // Authority docs matches the tree URI built below.
        Robolectric.setupContentProvider(Folders.class, "docs");
        AdvancedSettingsActivity advanced = advanced();
        advanced.findViewById(R.id.storageLayout).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(advanced).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        // The document id is the folder's path, as Folders expects.
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", picked.getPath());
        // Delivering the picked tree makes the screen create the app's folder inside it through
        // Folders.call and store that folder's path.
        shadowOf(advanced).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertTrue(new File(picked, "IxdeVan").isDirectory());
        assertTrue(prefs.getString(AppUtils.storageKey, "").endsWith("/IxdeVan"));
        assertEquals(prefs.getString(AppUtils.storageKey, ""),
                ((TextView) advanced.findViewById(R.id.locationTextView)).getText().toString());
    }

    @Test
    public void aboutButtonsOpenTheirTargets() throws Exception {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_about);
        AboutActivity about = AppHost.next(main, AboutActivity.class);
        // About shows a custom bar view and no title.
        assertNull(barTitle(about));
        about.findViewById(R.id.rateAppBtn).performClick();
        assertEquals(MARKET + "com.ixdevan", started(about).getDataString());
        about.findViewById(R.id.shareAppBtn).performClick();
        Intent share = started(about);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(HTTPS + "com.ixdevan"));
        about.findViewById(R.id.feedBackAndSuggestionsBtn).performClick();
        Intent mail = started(about);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support%40mail.example?subject=IxdeVan&body=", mail.getDataString());
        about.findViewById(R.id.privacyPolicyTV).performClick();
        assertEquals("http://app.example/IxdeVan/privacy_policy.html", started(about).getDataString());
        about.findViewById(R.id.licensesTextView).performClick();
        LicenseWebViewActivity licenses = AppHost.next(about, LicenseWebViewActivity.class);
        assertEquals("Licenses", barTitle(licenses).toString());
        WebView web = licenses.findViewById(R.id.licenseWebView);
        assertEquals("file:///android_asset/licenses.html", shadowOf(web).getLastLoadedUrl());
        // Fails if the asset the web view loads is missing.
        licenses.getAssets().open("licenses.html").close();

        // No handlers are registered, so each intent fails and the button's own toast shows.
        shadowOf(app).checkActivities(true);
        int[] buttons = {R.id.shareAppBtn, R.id.feedBackAndSuggestionsBtn, R.id.privacyPolicyTV};
        String[] toasts = {"No application found to share.", "No application found to write email.",
                "Couldn't find any app that can open this link."};
        for (int i = 0; i < buttons.length; i++) {
            about.findViewById(buttons[i]).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void moreAppsRowsOpenTheirStoreListings() {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_more_apps);
        MoreAppsActivity more = AppHost.next(main, MoreAppsActivity.class);
        int[] rows = {R.id.rapidScannerLayout, R.id.playInfoLayout, R.id.ringTingLayout,
                R.id.quisqueLayout, R.id.ragduLayout, R.id.jHanumanCLayout};
        String[] apps = {"com.cam.scanner", "com.device.servicesinfo", "com.ringting.cutter",
                "com.quisque", "com.ragdo", "com.jaihanumanchalisa"};
        for (int i = 0; i < rows.length; i++) {
            more.findViewById(rows[i]).performClick();
            assertEquals(MARKET + apps[i], started(more).getDataString());
        }
    }

    @Test
    public void splashAsksForRefusedPermissionsAndOpensMainOnceGranted() {
        // With record audio refused, the request fires. answer replies granted, granted, denied (0
        // and -1 in the platform's codes) for the three requested permissions.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A denial brings an explanation dialog; positive asks again.
        answer(splash, 0, 0, -1);
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(splash, 0, 0, -1);
        assertFalse(splash.isFinishing());
        // After the second denial, negative gives up and finishes the splash.
        AppHost.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // What the splash started is a permission request, not the main screen.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started(splash).getAction());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the permission granted, setup makes the app folder and moves on to main.
        assertTrue(AppHost.appFolder().isDirectory());
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Answers the splash's permission request as the system does. */
    private static void answer(Activity splash, int... results) {
        // Reads the permission request the activity started and checks that it asks for three
        // permissions.
        Intent request = shadowOf(splash).getNextStartedActivityForResult().intent;
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        assertEquals(3, request.getStringArrayExtra(names).length);
        // Replies in the form the system uses for permission results: the same names plus one
        // result per name, delivered as an OK activity result.
        shadowOf(splash).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(names, request.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        AppHost.idle();
    }

    /** Lets the drawer's slide run to its end, as the frames drawn meanwhile would. */
    private static void settle(DrawerLayout drawer) {
        // Advances time for the slide, and computeScroll applies the scroll position the frames
        // drawn meanwhile would have applied.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        AppHost.idle();
    }

    private Object fragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainView);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View popup(int row, int item) {
        main.findViewById(row).performClick();
        // The click opens a popup window, and the item is looked up in its content.
        return shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item);
    }

    /**
     * Launches main, goes to settings and taps advanced; main is replaced by this launch, so later
     * checks on main see it.
     */
    private AdvancedSettingsActivity advanced() {
        main = AppHost.launchMain();
        AppHost.nav(main, R.id.nav_settings);
        main.findViewById(R.id.advancedLayout).performClick();
        return AppHost.next(main, AdvancedSettingsActivity.class);
    }

    /** The title the action bar shows beside its custom view. */
    private static CharSequence barTitle(Activity activity) {
        // Finds appcompat's action bar toolbar by its library id.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getTitle();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers an app that views links of the given scheme. */
    private void handle(String scheme) throws Exception {
        // A separate package per scheme, so the market and https viewers are distinct activities.
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Adds the activity and its filter, so resolution with activity checks on finds a handler
        // for that scheme.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /** A device that records mono only. */
    @Implements(AudioRecord.class)
    public static class MonoOnlyAudioRecord {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // Returns a positive size (half the rate) for one channel only; any other channel
            // count gets ERROR_BAD_VALUE.
            return channels == 1 ? rate / 2 : AudioRecord.ERROR_BAD_VALUE;
        }
    }

    /** The documents app: its tree is a folder, a document's id is its path. */
    public static class Folders extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A document id here is the file's path.
            File file = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            // A children query lists the folder's entries, and any other query describes the file
            // itself. Entries that no longer exist are left out of the cursor.
            for (File each : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                if (each.exists()) {
                    cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, each.getPath())
                            .add(Document.COLUMN_DISPLAY_NAME, each.getName()).add(Document.COLUMN_SIZE, each.length())
                            .add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "audio/x-wav");
                }
            }
            return cursor;
        }

        /** Creates a folder, as DocumentsContract.createDocument asks. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent's document id is its path, and the new folder takes its name from the
            // display-name extra.
            Uri parent = extras.getParcelable("uri");
            File folder = new File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
            folder.mkdir();
            Bundle out = new Bundle();
            // Returns the new folder's URI under the same tree, with the new path as its id.
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, folder.getPath()));
            return out;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
