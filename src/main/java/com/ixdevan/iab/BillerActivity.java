/*
 * Runs one in-app purchase of the product "com.ixdevan.pro" through BillingProcessor and shows no
 * layout. If the billing service is missing, it toasts and closes. Otherwise the processor's
 * initialized callback starts the purchase. A completed purchase, or restored history that owns
 * the product, stores the purchase flag in shared preferences, restarts MainActivity with
 * task-clearing flags and finishes. Any billing error just finishes. onActivityResult passes
 * purchase results to the processor, and onDestroy releases it.
 */
package com.ixdevan.iab;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import com.ixdevan.R;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

public class BillerActivity extends Activity {

    /**
     * Stays null when the billing service is unavailable, which is why onDestroy checks for null.
     */
    BillingProcessor billingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!BillingProcessor.isIabServiceAvailable(this)) {
            showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
            finish();
        } else {
            billingProcessor = new BillingProcessor(this, getString(R.string.license_key), null,
                    new BillingProcessor.IBillingHandler() {
                        @Override
                        public void onPurchaseHistoryRestored() {
                            // Restored history counts only if the owned list contains this
                            // product; otherwise this callback does nothing.
                            if (billingProcessor.listOwnedProducts().contains("com.ixdevan.pro")) {
                                showToast("Thank you for Unlocking ads free version of IxdeVan. Enjoy benefits of ads free version.");
                                // apply() updates the in-memory preferences at once and writes to
                                // disk in the background.
                                PreferenceHelper.getPreferences(BillerActivity.this).edit().putBoolean(AppUtils.purchaseFlagKey, true).apply();
                                startActivity(new Intent(BillerActivity.this, MainActivity.class).addFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                                Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        }

                        @Override
                        public void onBillingError(int i, Throwable th) {
                            finish();
                        }

                        @Override
                        public void onBillingInitialized() {
                            // A purchase can only start after the billing connection is up, which
                            // is why it is started here and not in onCreate.
                            billingProcessor.purchase(BillerActivity.this, "com.ixdevan.pro");
                        }

                        @Override
                        public void onProductPurchased(String str, TransactionDetails details) {
                            // Purchases of any other product id are ignored.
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
            billingProcessor.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // The processor reports whether the result belongs to its purchase flow. Only results it
        // did not handle reach super.
        if (!billingProcessor.handleActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    private void showToast(String msg) {
        Toast.makeText(BillerActivity.this,
                msg,
                Toast.LENGTH_LONG).show();
    }
}
