/*
 * Hosts the main screen: a toolbar with a navigation drawer, a content area switched between
 * RecorderFragment and SettingsFragment, and a banner ad area. onCreate initializes the banner
 * controller for users without the purchase flag. setupViews then wires the drawer, restores the
 * skip-silence preference, counts launches for ads and the rate prompt, and picks the drawer menu.
 * Each resume starts and binds AwakeService, and while showRecorderOnConnect is true a connection
 * shows the recorder fragment, so the first fragment appears only once the service is connected.
 * Launch counters, flags and the skip-silence setting live in preferences reached through
 * PreferenceHelper.
 */
package com.ixdevan.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.ixdevan.R;
import com.ixdevan.iab.BillerActivity;
import com.ixdevan.utils.AdManager;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import app.ads.BannerAdController;
import app.recorder.RecorderFragment;
import app.recorder.SettingsFragment;
import services.AwakeService;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Holds the banner ad; attached in onResume and hidden for purchased users.
     */
    private LinearLayout adsLayout;

    private DrawerLayout drawerLayout;

    private NavigationView navigationView;

    /**
     * True after a successful bindService until a disconnect; onPause reads it to decide whether
     * to unbind.
     */
    private boolean serviceBound = false;

    /**
     * Null until the service first connects.
     */
    public AwakeService awakeService;
    /**
     * Binding happens in onResume and unbinding in onPause, so onServiceConnected may run again
     * after each resume.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            serviceBound = true;
            AwakeService.LocalBinder binder = (AwakeService.LocalBinder) serviceBinder;
            awakeService = binder.getService();
            // Because the flag is checked on every connection, a new recorder fragment replaces
            // the content after each resume unless the flag has been set to false.
            if (showRecorderOnConnect) {
                showRecorderFragment();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private void setupViews() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // The checkbox starts from the saved skip-silence preference, default false;
        // getSkipSilenceCheckBox exposes the view.
        skipSilenceCheckBox = findViewById(R.id.skipSilenceCheckBox);
        skipSilenceCheckBox.setChecked(PreferenceHelper.getPreferences(this).getBoolean(AppUtils.skipSilenceKey, false));
        drawerLayout = findViewById(R.id.drawer_layout);
        androidx.appcompat.app.ActionBarDrawerToggle toggle = new androidx.appcompat.app.ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // syncState aligns the drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        adsLayout = findViewById(R.id.adsLayout);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        //ads
        if (!PreferenceHelper.getPreferences(this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            // The static AdManager counters are reset on each setup so this screen starts counting
            // from zero.
            AdManager.closedCount = 0;
            AdManager.adRequestCount = 0;
            // Trace: on the first launch 0 is read, 1 is stored and no interstitial loads; on
            // every later launch 1 is read, the interstitial loads and the enable-ads flag is set.
            // The counter then stays at 1.
            int totalOpenedForAds = PreferenceHelper.getPreferences(this).getInt(AppUtils.totalOpenedForAdsKey, 0);
            if (totalOpenedForAds > 0) {
                AdManager.loadInterstitialAd(this);
                PreferenceHelper.getPreferences(this).edit().putBoolean(AppUtils.enableAdsKey, true).apply();
            } else {
                PreferenceHelper.getPreferences(this).edit().putInt(AppUtils.totalOpenedForAdsKey, totalOpenedForAds + 1).apply();
            }
        }
        //ads end

        int totalOpened = PreferenceHelper.getPreferences(this).getInt(AppUtils.totalOpenedKey, 0);
        if (totalOpened > 1) {
            if (!PreferenceHelper.getPreferences(this).getBoolean(AppUtils.neverShowFlagKey, false)) {
                showRateDialog();
            }
        } else {
            PreferenceHelper.getPreferences(this).edit().putInt(AppUtils.totalOpenedKey, totalOpened + 1).apply();
        }
        // Purchased users get the pro drawer menu and no ad area; clearing first keeps items from
        // the two menus from stacking.
        if (PreferenceHelper.getPreferences(this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer_pro);
            adsLayout.setVisibility(View.GONE);
        } else {
            navigationView.getMenu().clear();
            navigationView.inflateMenu(R.menu.activity_main_drawer);
        }
        // The recorder item is marked checked to match the fragment shown on service connection.
        navigationView.setCheckedItem(R.id.nav_recorder);
    }

    /**
     * Replaces whatever fragment is in mainView; exceptions from the commit, such as one made
     * after state is saved, are printed and ignored.
     */
    private void showRecorderFragment() {
        RecorderFragment currentFragment = new RecorderFragment();
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.mainView, currentFragment);
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a plain-text message with a store link built from this app's own package name to any
     * app that handles ACTION_SEND.
     */
    private void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(
                Intent.EXTRA_TEXT, "IxdeVan :- #1 voice recoder with skip silence feature. " +
                        "Try it for free.\n: https://play.google.com/store/apps/details?id=" + getPackageName());
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Read in onServiceConnected; while true, each connection puts a new RecorderFragment in the
     * content area.
     */
    public boolean showRecorderOnConnect = true;

    /**
     * Non-cancelable, so the user must pick Rate or Later. Touching the rating bar or pressing
     * Rate sets the never-show flag and opens the rating flow; Later only resets the launch
     * counter.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.rate_view, null);

        builder.setTitle("Rate " + getString(R.string.app_name));
        builder.setView(dialogView);
        TextView rateTextView = dialogView.findViewById(R.id.rateTextView);
        rateTextView.setText(getString(R.string.rate_message));
        dialogView.findViewById(R.id.ratingBar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                PreferenceHelper.getPreferences(MainActivity.this).edit().putBoolean(AppUtils.neverShowFlagKey, true).apply();
                AppUtils.rateApp(MainActivity.this);
                // Returning true consumes the touch, so the rating bar never changes the value it
                // shows.
                return true;
            }
        });
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.rate), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.getPreferences(MainActivity.this).edit().putBoolean(AppUtils.neverShowFlagKey, true).apply();
                AppUtils.rateApp(MainActivity.this);
            }
        });
        builder.setNeutralButton(getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.getPreferences(MainActivity.this).edit().putInt(AppUtils.totalOpenedKey, 0).apply();
            }
        });

        builder.show();
    }

    private AppCompatCheckBox skipSilenceCheckBox;

    public CheckBox getSkipSilenceCheckBox() {
        return skipSilenceCheckBox;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_recorder) {
            showRecorderFragment();
        } else if (id == R.id.nav_recordings) {
            startActivity(new Intent(this, MyRecordingsActivity.class));
        } else if (id == R.id.nav_settings) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainView, new SettingsFragment()).commit();
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_go_pro) {
            startActivity(new Intent(this, BillerActivity.class));
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_rate_app) {
            AppUtils.rateApp(this);
        } else if (id == R.id.nav_more_apps) {
            startActivity(new Intent(this, MoreAppsActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_update) {
            AppUtils.rateApp(this);
        }
        // The drawer closes after any item, handled or not.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only when the drawer is closed does the activity go
        // back and release the interstitial and banner ads.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            AdManager.releaseInterstitialAd();
            BannerAdController.destroy();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (!PreferenceHelper.getPreferences(MainActivity.this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            // Only users without the purchase flag get a banner controller; onResume and onPause
            // repeat the same check before attaching or hiding it.
            BannerAdController.init(this);
        }
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings action is consumed without doing anything.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!PreferenceHelper.getPreferences(MainActivity.this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            BannerAdController.hide();
        }
        if (serviceBound) {
            try {
                // Any error from unbinding, such as one for a connection that is no longer
                // registered, is swallowed.
                unbindService(serviceConnection);
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!PreferenceHelper.getPreferences(MainActivity.this).getBoolean(AppUtils.purchaseFlagKey, false)) {
            BannerAdController.attachTo(adsLayout);
        }
        // Starting the service before binding keeps it running after onPause unbinds, because a
        // started service is not stopped when its last client unbinds.
        startService(new Intent(this, AwakeService.class));
        serviceBound = bindService(new Intent(this, AwakeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

}
