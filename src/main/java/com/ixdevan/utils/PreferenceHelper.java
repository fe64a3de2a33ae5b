/*
 * Returns one private SharedPreferences file, "shared_pref", which every caller shares.
 */
package com.ixdevan.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("shared_pref", Context.MODE_PRIVATE);
    }
}
