/*
 * Shows the settings screen. It has a version entry that opens FirmwareUpgradeActivity, an about
 * entry, and a wakeup switch that sends USB command 56 and stores the choice in
 * NXTViewProHelper.wakeupFlag. Both the layout and the switch's meaning depend on isFlavorOttawa.
 * onResume refreshes the version text and red dot, so returning from an upgrade shows the new
 * state.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;

public class MoreSettingsActivity extends Activity {
    private View upgradePanel;
    private TextView upgradeText;
    private View redDot;
    private View aboutPanel;
    private Switch wakeupSwitch;

    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

    private void initViews() {
        upgradePanel = findViewById(R.id.upgrade_panel);
        upgradeText = findViewById(R.id.upgrade_text);
        redDot = findViewById(R.id.red_dot);
        aboutPanel = findViewById(R.id.about_panel);
        wakeupSwitch = findViewById(R.id.wakeup_switch);

        upgradePanel.setOnClickListener(v -> {
            Intent intent = new Intent(MoreSettingsActivity.this, FirmwareUpgradeActivity.class);
            startActivity(intent);
        });
        aboutPanel.setOnClickListener(v -> {
            startActivity(new Intent(this, AboutActivity.class));
        });

        // the Ottawa flavor shows the wakeup switch inverted
        if (ProductFlavorUtil.isFlavorOttawa()) {
            // For example, a true wakeupFlag shows the switch off; turning it on then sends 0x00
            // and stores false, so the flag always stays the inverse of the switch.
            if (NXTViewProHelper.wakeupFlag) {
                wakeupSwitch.setChecked(false);
            } else {
                wakeupSwitch.setChecked(true);
            }
            wakeupSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                NXTViewProHelper.sendUsbCommand((byte) 56,
                        !isChecked ? (byte) 0x01 : (byte) 0x00);
                NXTViewProHelper.wakeupFlag = !isChecked;
            });
        } else {
            // The switch is set before its listener is attached, so restoring the saved state
            // sends no command; a false flag leaves the layout's default checked state.
            if (NXTViewProHelper.wakeupFlag) {
                wakeupSwitch.setChecked(true);
            }
            wakeupSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                NXTViewProHelper.sendUsbCommand((byte) 56,
                        isChecked ? (byte) 0x01 : (byte) 0x00);
                NXTViewProHelper.wakeupFlag = isChecked;
            });
        }
    }

    private void updateUpgradeStatus() {
        upgradeText.setText(NXTViewProHelper.oldVersion);
        // The red dot shows only for a strictly newer version, such as 5 over 4; equal versions
        // hide it.
        redDot.setVisibility(NXTViewProHelper.newVersionInt > NXTViewProHelper.oldVersionInt ?
                View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ProductFlavorUtil.isFlavorOttawa() ?
                R.layout.activity_more_settings_ottawa :
                R.layout.activity_more_settings);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }

        initViews();

        NXTViewProHelper.addGlassListener(glassListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUpgradeStatus();
    }
}
