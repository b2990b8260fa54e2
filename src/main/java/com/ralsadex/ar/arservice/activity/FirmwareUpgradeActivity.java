/*
 * Shows the device's current and available firmware versions and runs a firmware upgrade through
 * Dfu over USB. onStart builds a Usb helper, registers its receiver for permission, attach and
 * detach broadcasts, and requests permission; each USB change hands the Usb to the Dfu created in
 * onCreate. A confirmed tap or an intent extra calls startUpgrade, which checks the battery, sets
 * NXTViewProHelper.isUpgrading and starts UpgradeThread. That thread waits for Dfu to see the
 * device and then calls upgradeFirmware, whose listener callbacks post progress, finish and error
 * handling to the main thread. The static instance lets tryNotifyUpgradeFinish reach the live Dfu.
 */
package com.ralsadex.ar.arservice.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.R;
import com.ralsadex.ar.arservice.firmware.Dfu;
import com.ralsadex.ar.arservice.firmware.UpgradeListener;
import com.ralsadex.ar.arservice.firmware.Usb;

public class FirmwareUpgradeActivity extends Activity {
    private static final String tag = FirmwareUpgradeActivity.class.getSimpleName();
    private TextView oldVersionText;
    private TextView versionHintText;
    private TextView newVersionText;
    private TextView upgradeText;
    private TextView upgradeButton;
    private ProgressBar progressBar;
    /**
     * Created in onCreate on the main thread, so posts from UpgradeThread and from the listener
     * run their UI work there.
     */
    private Handler handler;

    NXTViewProHelper.GlassListener glassListener = this::finishAndRemoveTask;

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, tryNotifyUpgradeFinish does
     * nothing.
     */
    public static FirmwareUpgradeActivity instance = null;

    private class UpgradeThread extends Thread {
        public void run() {
            // The loop polls every 100 ms, so it gives up after about 2 s (20 polls) for
            // isFlavorTcl and about 20 s (200 polls) otherwise.
            final int wait_times = (ProductFlavorUtil.isFlavorTcl() ? 20 : 200);

            try {
                int i = 0;
                while (!dfu.isUsbConnected()) {
                    Thread.sleep(100);
                    i++;
                    // give up on timeout or when the USB permission was denied
                    if (i >= wait_times || usb.isDenied()) {
                        // Undoes the flag that startUpgrade set, since the upgrade never began.
                        NXTViewProHelper.isUpgrading = false;
                        handler.post(() -> Toast.makeText(FirmwareUpgradeActivity.this,
                                R.string.upgrade_failed, Toast.LENGTH_SHORT).show());
                        return;
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            // The button hides and the progress bar shows just as upgradeFirmware begins on this
            // worker thread; the UI change is only posted, so it may appear after the upgrade has
            // started.
            handler.post(() -> {
                upgradeButton.setVisibility(View.GONE);
                upgradeText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            });
            dfu.upgradeFirmware(getApplicationContext());
        }
    }

    private void startUpgrade() {
        NotConnectActivity.tryFinish();

        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        Log.d(tag, "Battery " + batLevel);
        // A capacity of 29% or lower stops here with a toast and leaves isUpgrading unchanged; 30%
        // or more proceeds.
        if (batLevel < 30) {
            Toast.makeText(FirmwareUpgradeActivity.this, R.string.battery_low,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Resets any earlier refusal; otherwise UpgradeThread would see isDenied on its first poll
        // and give up.
        usb.clearDenied();
        NXTViewProHelper.isUpgrading = true;
        // With a nonzero current version, command 102 is sent and the glasses are marked
        // disconnected before the wait; a zero version skips both.
        if (NXTViewProHelper.oldVersionInt != 0) {
            NXTViewProHelper.sendUsbCommand((byte) 102, (byte) 0);
            NXTViewProHelper.glassesConnected = false;
        }
        new UpgradeThread().start();
    }

    private void initViews() {
        oldVersionText = findViewById(R.id.old_version_text);
        versionHintText = findViewById(R.id.version_hint_text);
        newVersionText = findViewById(R.id.new_version_text);
        progressBar = findViewById(R.id.progress_bar);
        upgradeText = findViewById(R.id.upgrade_text);
        upgradeButton = findViewById(R.id.upgrade_button);

        upgradeButton.setOnClickListener(v -> {
            // A null newVersionFile means nothing to install, so no dialog is shown.
            if (NXTViewProHelper.newVersionFile == null) {
                Toast.makeText(this, "No Latest Firmware version", Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle(R.string.attention)
                    .setMessage(R.string.upgrade_hint)
                    .setPositiveButton(R.string.upgrade_now,
                            (dialogInterface, i) -> startUpgrade())
                    .setNegativeButton(R.string.later, (dialogInterface, i) -> {
                    }).create().show();
        });
    }

    private void showNoUpgrade() {
        oldVersionText.setText("");
        versionHintText.setText(R.string.no_upgrade);
        newVersionText.setText(NXTViewProHelper.oldVersion);
        progressBar.setVisibility(View.GONE);
        upgradeText.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.GONE);
    }

    private void showUpgradeAvailable() {
        oldVersionText.setText(NXTViewProHelper.oldVersion);
        versionHintText.setText(R.string.new_version);
        newVersionText.setText(NXTViewProHelper.newVersion);
        progressBar.setVisibility(View.GONE);
        upgradeText.setVisibility(View.GONE);
        upgradeButton.setVisibility(View.VISIBLE);
    }

    private void updateVersionView() {
        // The isFlavorTcl flavor offers an upgrade only for a strictly newer version; other
        // flavors also offer it when the two are equal, such as 5 and 5.
        if (ProductFlavorUtil.isFlavorTcl() ?
                NXTViewProHelper.newVersionInt > NXTViewProHelper.oldVersionInt :
                NXTViewProHelper.newVersionInt >= NXTViewProHelper.oldVersionInt) {
            showUpgradeAvailable();
        } else {
            showNoUpgrade();
        }
    }

    private Usb usb;

    private Dfu dfu;

    private UpgradeListener upgradeListener = new UpgradeListener() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onProgress(final int progress) {
            // Called from the upgrade worker thread, so view updates are posted. For example,
            // progress 42 shows the installing string followed by " 42%".
            handler.post(() -> {
                progressBar.setProgress(progress);
                String s = getResources().getString(R.string.installing);
                upgradeText.setText(s + " " + progress + "%");
            });
            if (progress == 100) {
                handler.post(() -> {
                    upgradeButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    upgradeText.setVisibility(View.GONE);
                    Toast.makeText(FirmwareUpgradeActivity.this, R.string.upgraded,
                            Toast.LENGTH_LONG).show();
                    NXTViewProHelper.hideNotification();
                    // Copying new into old makes updateVersionView compare equal values, so
                    // isFlavorTcl then shows the no-upgrade view, while other flavors still show
                    // the button.
                    NXTViewProHelper.oldVersionInt = NXTViewProHelper.newVersionInt;
                    NXTViewProHelper.oldVersion = NXTViewProHelper.newVersion;
                    updateVersionView();
                });
            }
        }

        @Override
        public void onFinish() {
            handler.post(() -> {
                NXTViewProHelper.isUpgrading = false;
                NXTViewProHelper.glassesConnected = false;
                NXTViewProHelper.dfuConnected = false;
            });
        }

        @Override
        public void onError() {
            // Clears the same three flags as onFinish, but also closes this screen and calls
            // notifyUnplug.
            handler.post(() -> {
                Toast.makeText(FirmwareUpgradeActivity.this, R.string.upgrade_failed,
                        Toast.LENGTH_SHORT).show();
                finish();
                NXTViewProHelper.isUpgrading = false;
                NXTViewProHelper.glassesConnected = false;
                NXTViewProHelper.dfuConnected = false;
                NXTViewProHelper.notifyUnplug(FirmwareUpgradeActivity.this);
            });
        }
    };

    public static void tryNotifyUpgradeFinish() {
        if (instance != null && instance.dfu != null) {
            // Only raises needStop on the live Dfu; nothing happens when the screen or its Dfu
            // does not exist.
            instance.dfu.needStop = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setElevation(0);
        }
        handler = new Handler();
        setContentView(R.layout.activity_upgrade);

        initViews();
        updateVersionView();

        NXTViewProHelper.addGlassListener(glassListener);

        // Dfu is built in onCreate, before onStart runs, so the USB change listener set there can
        // call dfu.setUsb.
        dfu = new Dfu(Usb.USB_VENDOR_ID, Usb.USB_PRODUCT_ID);
        dfu.setListener(s -> Log.e(tag, s));
        dfu.setUpgradeListener(upgradeListener);

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NXTViewProHelper.removeGlassListener(glassListener);
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new Usb is made on every start, and its receiver is registered for three actions;
        // onStop unregisters it, so permission and attach events are handled only while the screen
        // is started.
        usb = new Usb(this);
        usb.setUsbManager((UsbManager) getSystemService(USB_SERVICE));
        usb.setOnUsbChangeListener(() -> dfu.setUsb(usb));
        registerReceiver(usb.getUsbReceiver(), new IntentFilter(Usb.ACTION_USB_PERMISSION));
        registerReceiver(usb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        registerReceiver(usb.getUsbReceiver(), new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        usb.requestPermission(this, Usb.USB_VENDOR_ID, Usb.USB_PRODUCT_ID);

        // An intent carrying upgrade == 0x02 starts the upgrade without the confirmation dialog.
        // The extra is taken once, so returning to this screen starts no second upgrade.
        if (getIntent().getIntExtra("upgrade", 0) == 0x02) {
            getIntent().removeExtra("upgrade");
            startUpgrade();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(usb.getUsbReceiver());
        } catch (IllegalArgumentException e) {
        }
    }
}
