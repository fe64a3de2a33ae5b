package com.ixdevan.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import c.b.a.a.a.c_2;
import c.b.a.a.a.h;

import com.ixdevan.R;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

public class BillerActivity extends Activity {

    c_2 billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!c_2.u(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
            finish();
        } else {
            billingProcessor = new c_2(this, getString(R.string.license_key), null,
                    new c_2.c_3() {
                        @Override
                        public void a() {
                            if (billingProcessor.z().contains("com.ixdevan.pro")) {
                                showToast("Thank you for Unlocking ads free version of IxdeVan. Enjoy benefits of ads free version.");
                                PreferenceHelper.getPreferences(BillerActivity.this).edit().putBoolean(AppUtils.purchaseFlagKey, true).apply();
                                startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        }

                        @Override
                        public void b(int i, Throwable th) {
                            finish();
                        }

                        @Override
                        public void c() {
                            billingProcessor.C(BillerActivity.this, "com.ixdevan.pro");
                        }

                        @Override
                        public void d(String str, h details) {
                            if (!"com.ixdevan.pro".equals(str)) {
                                return;
                            }
                            showToast("Thank you for Unlocking ads free version of IxdeVan. Enjoy benefits of ads free version.");
                            PreferenceHelper.getPreferences(BillerActivity.this).edit().putBoolean(AppUtils.purchaseFlagKey, true).apply();
                            startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.F();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (!billingProcessor.t(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(BillerActivity.this,
                msg,
                Toast.LENGTH_LONG).show();
    }
}
