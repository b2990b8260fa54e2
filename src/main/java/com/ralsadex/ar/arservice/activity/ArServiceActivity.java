/*
 * Starts ArService from an activity launch and finishes at once, with no layout of its own. If
 * setup has not finished, it only finishes and shows a notice dialog. Otherwise, a RESTART extra
 * ending in "restart" schedules a broadcast 300 ms later. The isFlavorTcl flavor without overlay
 * permission is sent to the system overlay-permission screen, and ArService is started before
 * finish.
 */
package com.ralsadex.ar.arservice.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;
import com.ralsadex.ar.arservice.SetupWizardUtil;
import com.ralsadex.ar.arservice.service.ArService;

/**
 * Helper activity to start the service
 */
public class ArServiceActivity extends Activity {
    private static String tag = "ArServiceActivity";

    private void showSetupWizardDialog() {
        try {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.setup_wizard_not_finished)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            // The overlay window type lets the dialog show apart from this activity, which
            // onCreate has just finished; any exception while building or showing it, such as one
            // caused by a missing overlay permission, is swallowed.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
        } catch (Exception e) {
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(tag, "activity onCreate");

        if (!SetupWizardUtil.setupFinished(this)) {
            finish();
            showSetupWizardDialog();
            return;
        }

        Intent intent = getIntent();
        String restart = intent.getStringExtra("RESTART");
        // Only the suffix is checked, so a value such as "app_restart" matches; a missing extra
        // gives null and skips the broadcast.
        if (restart != null && restart.endsWith("restart")) {
            // send the restart broadcast after a short delay
            new Handler().postDelayed(() -> {
                Log.d(tag, "activity onCreate post delayed action.");

                final Intent sensorIntent = new Intent();
                sensorIntent.setAction("com.ralsadex.ar.arservice.ACTION");
                // The broadcast carries the fixed custom action plus a package: data URI naming
                // this app's package.
                final Uri pkguri = Uri.parse("package:" + "com.ralsadex.ar.arservice");
                sensorIntent.setData(pkguri);
                sendBroadcast(sensorIntent);
            }, 300);
        }

        if (!Settings.canDrawOverlays(this) && ProductFlavorUtil.isFlavorTcl()) {
            Uri selfPackageUri = Uri.parse("package:" + getPackageName());
            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, selfPackageUri);
            // The result is not handled here; startService and finish below run right away,
            // without waiting for the user's choice on that screen.
            startActivityForResult(overlayIntent, 0);
        }

        intent = new Intent(this, ArService.class);
        startService(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
