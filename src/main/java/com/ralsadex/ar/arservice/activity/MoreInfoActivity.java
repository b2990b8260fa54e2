/*
 * Shows a static more-info layout with a flat action bar and closes its task when NXTViewProHelper
 * calls glassListener, which onCreate registers and onDestroy removes.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.R;

public class MoreInfoActivity extends Activity {
    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }

        NXTViewProHelper.addGlassListener(glassListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
    }
}
