/*
 * Shared constants and static helpers. It holds menu titles paired by index with drawable icons,
 * SharedPreferences key names, the permission request code, and the debug-log switch. The helpers
 * format byte counts, probe which sample rates AudioRecord accepts for each channel and encoding,
 * open the Play Store listing, convert dp to pixels, and register, remove or share recording files
 * with the media system.
 */
package com.ixdevan.utils;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ixdevan.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class AppUtils {

    /**
     * This array is parallel to menuIcons: the title at index i goes with the icon at index i.
     * Both hold eight entries, so an added item must go into both.
     */
    public static final String[] menuTitles = {
            "Record",
            "My Recordings",
            "Settings",
            "About",
            "Rate for support",
            "More Apps",
            "Check for updates",
            "REMOVE ADS"
    };

    public static final Integer[] menuIcons = {
            R.drawable.ic_action_av_mic,
            R.drawable.ic_action_action_perm_camera_mic,
            R.drawable.ic_action_action_settings,
            R.drawable.ic_action_social_person,
            R.drawable.ic_rating_star,
            R.drawable.ic_more_apps,
            R.drawable.ic_update_check,
            R.drawable.ic_action_remove_ads
    };

    /**
     * Key names for SharedPreferences entries, for example purchaseFlagKey, which BillerActivity
     * writes. Changing a value orphans any entry already stored under the old name.
     */
    public static String bitsPerRateKey = "bitsperrate";
    public static String bitrateKey = "bitrate";
    public static String audioChannelsKey = "audio_channels";
    public static String formatKey = "format";
    public static String fontColorKey = "font_color";
    public static String fontColorVisualizerKey = "font_color_visualizer";
    public static String currentDurationKey = "current_duration";
    public static String skipSilenceKey = "skip_silence";
    public static String purchaseFlagKey = "purchase_flag";
    public static String playbackFlagKey = "playback_flag";
    public static String screenOnFlagKey = "screen_on_flag";
    public static String pauseFlagKey = "pause_flag";
    public static String skipSilProgressKey = "skip_sil_progress";
    public static String skipSilValueKey = "skip_sil_value";
    public static String totalOpenedKey = "total_opened";
    public static String neverShowFlagKey = "never_show_flag";
    public static String totalOpenedForAdsKey = "total_opened_for_ads";
    public static String enableAdsKey = "enable_ads";
    public static String micGainSeekProgressKey = "mic_gain_seek_progress";
    public static String micGainSeekValueKey = "mic_gain_seek_value";
    public static String autoGainKey = "auto_gain";
    public static String noiseReductionModeKey = "noise_reduction_mode";
    public static String vibrationKey = "vibration";
    public static String consentCheckKey = "consent_check";
    public static String sourceKey = "source";
    public static String storageKey = "storage";
    public static boolean defaultEnabled = true;
    public static double gainLevel = 0.0;
    /**
     * SplashActivity passes this code to its permission request and checks for it in the result,
     * so both sides read this one field.
     */
    public static int requestCode = 7;
    /**
     * Gates AdManager's debug logging.
     */
    public static boolean debugLogEnabled = false;

    /**
     * Divides by 1024 for each unit and picks the largest unit whose value is strictly above 1,
     * with two decimals. 1536 gives kb = 1.5, so "1.50 KB". Exactly 1024 gives kb = 1.0, which is
     * not above 1, so "1024.00 Bytes". Zero gives "0.00 Bytes".
     */
    public static String formatFileSize(long bytes) {

        double kb = (double) bytes / 1024.0;
        double mb = kb / 1024.0;
        double gb = mb / 1024.0;
        double tb = gb / 1024.0;

        String fileSize = "";
        DecimalFormat dec = new DecimalFormat("0.00");

        if (tb > 1) {
            fileSize = dec.format(tb).concat(" TB");
        } else if (gb > 1) {
            fileSize = dec.format(gb).concat(" GB");
        } else if (mb > 1) {
            fileSize = dec.format(mb).concat(" MB");
        } else if (kb > 1) {
            fileSize = dec.format(kb).concat(" KB");
        } else {
            fileSize = dec.format(bytes).concat(" Bytes");
        }

        return fileSize;
    }

    /**
     * Tries six common rates in ascending order for mono 16-bit PCM and keeps those for which
     * AudioRecord reports a positive minimum buffer size. The list keeps that order and is empty
     * if no rate is accepted.
     */
    public static ArrayList<Integer> getMonoPcm16Rates() {
        ArrayList<Integer> monoPcm16Rates = new ArrayList<>();
        int[] valid = new int[]{8000, 11025, 16000, 22050, 32000, 44100};
        int currentBufferedSize = 0;
        for (int i = 0; i < valid.length; i++) {
            currentBufferedSize = AudioRecord.getMinBufferSize(valid[i],
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            // ERROR and ERROR_BAD_VALUE are negative, and the <= 0 test also rejects a zero size.
            if (currentBufferedSize == AudioRecord.ERROR ||
                    currentBufferedSize == AudioRecord.ERROR_BAD_VALUE ||
                    currentBufferedSize <= 0) {
                // BAD_RATE
                // not working
            } else {
                // add it to your list
                monoPcm16Rates.add(valid[i]);
            }
        }
        return monoPcm16Rates;
    }

    /**
     * Same probe as the mono 16-bit one, with stereo input.
     */
    public static ArrayList<Integer> getStereoPcm16Rates() {
        ArrayList<Integer> stereoPcm16Rates = new ArrayList<>();
        int[] valid = new int[]{8000, 11025, 16000, 22050, 32000, 44100};
        int currentBufferedSize = 0;
        for (int i = 0; i < valid.length; i++) {
            currentBufferedSize = AudioRecord.getMinBufferSize(valid[i],
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (currentBufferedSize == AudioRecord.ERROR ||
                    currentBufferedSize == AudioRecord.ERROR_BAD_VALUE ||
                    currentBufferedSize <= 0) {
                // BAD_RATE
                // not working
            } else {
                // add it to your list
                stereoPcm16Rates.add(valid[i]);
            }
        }
        return stereoPcm16Rates;
    }

    /**
     * Same probe with mono input and 8-bit PCM.
     */
    public static ArrayList<Integer> getMonoPcm8Rates() {
        ArrayList<Integer> monoPcm8Rates = new ArrayList<>();
        int[] valid = new int[]{8000, 11025, 16000, 22050, 32000, 44100};
        int currentBufferedSize = 0;
        for (int i = 0; i < valid.length; i++) {
            currentBufferedSize = AudioRecord.getMinBufferSize(valid[i],
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_8BIT);

            if (currentBufferedSize == AudioRecord.ERROR ||
                    currentBufferedSize == AudioRecord.ERROR_BAD_VALUE ||
                    currentBufferedSize <= 0) {
                // BAD_RATE
                // not working
            } else {
                // add it to your list
                monoPcm8Rates.add(valid[i]);
            }
        }
        return monoPcm8Rates;
    }

    /**
     * Same probe with stereo input and 8-bit PCM.
     */
    public static ArrayList<Integer> getStereoPcm8Rates() {
        ArrayList<Integer> stereoPcm8Rates = new ArrayList<>();
        int[] valid = new int[]{8000, 11025, 16000, 22050, 32000, 44100};
        int currentBufferedSize = 0;
        for (int i = 0; i < valid.length; i++) {
            currentBufferedSize = AudioRecord.getMinBufferSize(valid[i],
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_8BIT);

            if (currentBufferedSize == AudioRecord.ERROR ||
                    currentBufferedSize == AudioRecord.ERROR_BAD_VALUE ||
                    currentBufferedSize <= 0) {
                // BAD_RATE
                // not working
            } else {
                // add it to your list
                stereoPcm8Rates.add(valid[i]);
            }
        }
        return stereoPcm8Rates;
    }

    /**
     * The market scheme opens the Play Store app. If no activity handles it, the web listing for
     * the same package is opened instead.
     */
    public static void rateApp(Context context) {
        String appPackageName = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Multiplies by the screen density. At density 2.0, 16 dp gives 32 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        return valueInDp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Deletes MediaStore audio rows whose DATA column equals the file's absolute path string
     * exactly.
     */
    public static void removeFromMediaStore(final Context context, final File file) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
    }

    /**
     * From Android N a file URI may not leave the app, so the file goes through the provider.
     */
    public static Uri getShareableUri(Context context, File file) {
        // The authority string must match the FileProvider declared for the app, or getUriForFile
        // throws.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile(context, "com.ixdevan.fileProvider", file) : Uri.fromFile(file);
    }

    /**
     * From KitKat, a single-file scan broadcast registers just this file. Below that, a
     * media-mounted broadcast for the IxdeVan folder under external storage is sent instead.
     */
    public static void scanMediaFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(file));
            context.sendBroadcast(scanFileIntent);
        } else { // below kitkat
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/IxdeVan"))));
        }
    }
}
