/*
 * Gates entry to MainActivity on storage and audio permissions. onCreate runs
 * checkPermissionsAndProceed. When all three permissions are held, or the device predates runtime
 * permissions, it makes the app folder on external storage, starts MainActivity and finishes.
 * Otherwise it requests the permissions, and onRequestPermissionsResult either goes on or shows a
 * rationale dialog. The dialog's "Show" button runs the check again, so a refusal loops back to
 * the request. AppUtils.requestCode ties each request to its result.
 */
package com.ixdevan.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdevan.R;
import com.ixdevan.utils.AppUtils;

import java.io.File;

public class SplashActivity extends AppCompatActivity {

    /**
     * Runtime permissions exist only from Android M. Below that they are granted at install, so
     * the else branch goes straight on.
     */
    private void checkPermissionsAndProceed(int permissionRequestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean writePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean recordPermission = checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED;
            boolean readPermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            // All three must be held. If any one is missing, all three are requested together.
            if (writePermission && readPermission && recordPermission) {
                File appFolder = new File(
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + getString(R.string.app_name));
                if (!appFolder.exists()) {
                    // mkdirs also creates missing parent folders. If it returns false, mkdir is
                    // tried once. Neither outcome stops MainActivity from starting.
                    if (!appFolder.mkdirs()) {
                        appFolder.mkdir();
                    }
                }

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so Back in MainActivity does
                // not return here.
                finish();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
            }
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must press "Show", which asks for the
     * permissions again, or "Dismiss", which closes the activity.
     */
    private void showPermissionRationale() {
        AlertDialog.Builder permissionAlertDialogBuilder = new AlertDialog.Builder(this);
        permissionAlertDialogBuilder.setMessage("IxdeVan requires permission for below reasons : " +
                "\n\n# Read/Write files : To Read and Write recording to storage." +
                "\n\n# Record Audio : To record voice." +
                "\n\nNote: If you will not able to see the permission dialog again then go to Phone settings and allow permission to IxdeVan.");
        permissionAlertDialogBuilder.setCancelable(false);
        permissionAlertDialogBuilder.setPositiveButton("Show",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermissionsAndProceed(AppUtils.requestCode);
                    }
                });
        permissionAlertDialogBuilder.setNegativeButton("Dismiss",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
        permissionAlertDialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        getSupportActionBar().hide();

        checkPermissionsAndProceed(AppUtils.requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Results for any other request code are ignored entirely, including the super call.
        if (requestCode == AppUtils.requestCode) {
            // An interrupted request delivers empty arrays and grants nothing.
            boolean allgranted = grantResults.length > 0;
            // grantResults is read at the same index as permissions. For example, results GRANTED,
            // DENIED, GRANTED clear the flag, and the rationale dialog is shown.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allgranted = false;
                }
            }
            if (!allgranted) {
                showPermissionRationale();
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
