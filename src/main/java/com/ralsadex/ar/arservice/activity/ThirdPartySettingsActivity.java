/*
 * Settings screen for connected glasses that shows and edits shared state held in
 * NXTViewProHelper: brightness level, 3D mode, wakeup flag and firmware version status. onCreate
 * closes the screen unless the glasses or a DFU link are connected. Otherwise initViews loads each
 * control from the helper's fields before attaching its listener, so restoring the state sends no
 * commands. Each user change writes the helper field and sends USB commands through the helper.
 * onResume re-reads the versions and DFU state, and the registered glass listener closes the
 * screen.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.R;
import com.ralsadex.ar.arservice.service.GlassControlService;

public class ThirdPartySettingsActivity extends Activity {

    private ImageView indicatorDot1, indicatorDot2, indicatorDot3, indicatorDot4, indicatorDot5;
    private SeekBar brightnessSeekBar;
    private Switch threeDSwitch, wakeupSwitch;
    private View redDot, upgradePanel;
    private TextView upgradeText;
    /**
     * Set once in onCreate from Build.MANUFACTURER; initViews reads it, so it must be assigned
     * before initViews runs.
     */
    private boolean samsungDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With neither connection there is nothing to configure, so the activity closes before
        // inflating a layout, and the return skips initViews and listener registration.
        if (!NXTViewProHelper.glassesConnected && !NXTViewProHelper.dfuConnected) {
            Toast.makeText(this, R.string.please_connect, Toast.LENGTH_LONG).show();
            finishAndRemoveTask();
            return;
        }
        if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) samsungDevice = true;
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }
        setContentView(R.layout.activity_thirdparty_settings);
        initViews();
        // Registered only after the views exist; it is paired with removeGlassListener in
        // onDestroy.
        NXTViewProHelper.addGlassListener(glassListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
    }

    private void initViews() {
        brightnessSeekBar = findViewById(R.id.brightness_seekbar);
        indicatorDot1 = findViewById(R.id.circle1);
        indicatorDot2 = findViewById(R.id.circle2);
        indicatorDot3 = findViewById(R.id.circle3);
        indicatorDot4 = findViewById(R.id.circle4);
        indicatorDot5 = findViewById(R.id.circle5);
        if (samsungDevice) { // Samsung devices use a separate brightness seek bar and hide the fifth indicator
            brightnessSeekBar.setVisibility(View.GONE);
            brightnessSeekBar = findViewById(R.id.brightness_seekbar_samsung);
            brightnessSeekBar.setVisibility(View.VISIBLE);
            indicatorDot5.setVisibility(View.GONE);
        }
        // Progress is set before the change listener is attached, and the listener also ignores
        // non-user changes, so this restore pushes no luminance change to the glasses.
        brightnessSeekBar.setProgress(NXTViewProHelper.brightnessLevel);
        updateIndicators(NXTViewProHelper.brightnessLevel);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the seek bar position to the luminance mode passed to the helper,
                    // because positions are not sent as they are: progress 2 sends mode 0, and
                    // progress 0 sends mode 1.
                    int[] luminances = new int[]{1, 2, 0, 3, 4};
                    // The clamp to 0..4 keeps the array index in range even if the bar's maximum
                    // exceeds the table size.
                    if (progress < 0) progress = 0;
                    if (progress > 4) progress = 4;
                    updateIndicators(progress);
                    // The raw position is stored, not the mapped mode, because initViews feeds
                    // brightnessLevel straight back into setProgress and updateIndicators.
                    NXTViewProHelper.brightnessLevel = progress;
                    NXTViewProHelper.setLuminanceMode(luminances[progress]);
                    GlassControlService.notifyUpdateLuminance();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sent once when the drag ends rather than on each progress step; the 3D switch
                // sends the same command after its own change.
                NXTViewProHelper.sendUsbCommand((byte) 0x1F, (byte) 0x00);
            }
        });
        threeDSwitch = findViewById(R.id.three_d_switch);
        upgradePanel = findViewById(R.id.upgrade_panel);
        upgradeText = findViewById(R.id.upgrade_text);
        redDot = findViewById(R.id.red_dot);
        wakeupSwitch = findViewById(R.id.wakeup_switch);
        // Checked before the listener is set, so restoring the saved state sends no USB command.
        if (NXTViewProHelper.mode3D) {
            threeDSwitch.setChecked(true);
        }
        threeDSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The mode command is followed by the same command the brightness bar sends when a
            // drag ends.
            NXTViewProHelper.sendUsbCommand(isChecked ? (byte) 0x06 : (byte) 0x07, (byte) 0x00);
            NXTViewProHelper.sendUsbCommand((byte) 0x1F, (byte) 0x00);
            NXTViewProHelper.mode3D = isChecked;
        });
        if (NXTViewProHelper.wakeupFlag) {
            wakeupSwitch.setChecked(true);
        }
        wakeupSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // Unlike the 3D switch, one command carries the state in its second byte: 1 when on, 0
            // when off.
            NXTViewProHelper.sendUsbCommand((byte) 0x38, isChecked ? (byte) 0x01 : (byte) 0x00);
            NXTViewProHelper.wakeupFlag = isChecked;
        });
        upgradePanel.setOnClickListener(view -> startActivity(new Intent(ThirdPartySettingsActivity.this, FirmwareUpgradeActivity.class)));
    }

    /**
     * Lights the dots cumulatively: dot 1 is always blue, and each further dot turns blue once
     * progress reaches its position. For example, progress 2 lights dots 1 to 3 and leaves dots 4
     * and 5 gray. Dot 5 is updated even on Samsung devices, where it is hidden.
     */
    private void updateIndicators(int progress) {
        indicatorDot1.setImageResource(R.drawable.shape_dot_blue);
        indicatorDot2.setImageResource(R.drawable.shape_dot_light_gray);
        indicatorDot3.setImageResource(R.drawable.shape_dot_light_gray);
        indicatorDot4.setImageResource(R.drawable.shape_dot_light_gray);
        indicatorDot5.setImageResource(R.drawable.shape_dot_light_gray);
        if (progress >= 1) indicatorDot2.setImageResource(R.drawable.shape_dot_blue);
        if (progress >= 2) indicatorDot3.setImageResource(R.drawable.shape_dot_blue);
        if (progress >= 3) indicatorDot4.setImageResource(R.drawable.shape_dot_blue);
        if (progress >= 4) indicatorDot5.setImageResource(R.drawable.shape_dot_blue);
    }

    private void refreshStatus() {
        upgradeText.setText(NXTViewProHelper.oldVersion);
        // The red dot marks an available update only when the new version number is strictly
        // greater; an equal version hides it.
        if (NXTViewProHelper.newVersionInt > NXTViewProHelper.oldVersionInt) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
        // In DFU mode the controls are disabled, so the user cannot change any setting until the
        // glasses reconnect normally.
        if (NXTViewProHelper.dfuConnected) {
            brightnessSeekBar.setEnabled(false);
            threeDSwitch.setEnabled(false);
            wakeupSwitch.setEnabled(false);
        } else {
            brightnessSeekBar.setEnabled(true);
            threeDSwitch.setEnabled(true);
            wakeupSwitch.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from FirmwareUpgradeActivity, so the version
        // and DFU state are re-read rather than kept from onCreate.
        refreshStatus();
    }

    /**
     * Initialized before onCreate runs, so addGlassListener and removeGlassListener receive the
     * same object; when the helper invokes it, the screen closes and leaves the task list.
     */
    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

}
