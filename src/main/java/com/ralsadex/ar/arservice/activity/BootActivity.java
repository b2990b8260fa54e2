/*
 * Routes a launch to a settings screen or a not-connected screen, picking the isFlavorTcl variant
 * or the third-party variant of each. If NXTViewProHelper already reports glasses or DFU
 * connected, it goes straight to settings. If no matching USB device is attached, it goes to the
 * not-connected screen. Otherwise it starts ArService, and a WaitThread polls those two flags for
 * about a second before choosing. Every path ends by finishing this activity and starting exactly
 * one next screen.
 */
package com.ralsadex.ar.arservice.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.firmware.Usb;
import com.ralsadex.ar.arservice.service.ArService;

import java.util.Collection;
import java.util.HashMap;

public class BootActivity extends Activity {
    /**
     * Returns true if any attached USB device matches one of two vendor/product pairs.
     * The DFU pair is the one FirmwareUpgradeActivity hands to Dfu.
     */
    private boolean isUsbDeviceConnected() {
        boolean foundTargetDevice = false;
        UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        if (manager != null) {
            // An empty device list never enters the loop and yields false, as does a null
            // UsbManager.
            HashMap<String, UsbDevice> devices = manager.getDeviceList();
            Collection<UsbDevice> deviceArray = devices.values();
            for (UsbDevice device : deviceArray) {
                int vendorId = device.getVendorId();
                int productId = device.getProductId();
                if (vendorId == Usb.USB_VENDOR_ID && productId == Usb.USB_PRODUCT_ID) {
                    foundTargetDevice = true;
                    break;
                }else if (0xAF50 == productId && 0x1BBB == vendorId){
                    return true;
                }
            }
        }
        return foundTargetDevice;
    }

    private class WaitThread extends Thread {
        @Override
        public void run() {
            // The timeout is in milliseconds and is checked after each 50 ms sleep, so without a
            // connection the not-connected screen follows about 1000 to 1050 ms after start, plus
            // scheduling delay.
            int timeout = 1000;
            long startTime = System.currentTimeMillis();

            while (true) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                    // Ignore
                }

                // The flags are read on this background thread, while the screen change is posted
                // with runOnUiThread; the break ensures that only one screen is started.
                if (NXTViewProHelper.glassesConnected || NXTViewProHelper.dfuConnected) {
                    runOnUiThread(() -> {
                        finish();
                        Intent intent;
                        if (ProductFlavorUtil.isFlavorTcl()) {
                            intent = new Intent(BootActivity.this, NXTViewSettingsActivity.class);
                        } else {
                            intent = new Intent(BootActivity.this, ThirdPartySettingsActivity.class);
                        }

                        startActivity(intent);
                    });
                    break;
                }

                // Tested after the connection check, so a connection seen on the same pass wins
                // over the timeout.
                if (System.currentTimeMillis() - startTime > timeout) {
                    runOnUiThread(() -> {
                        finish();
                        Intent intent;
                        if (ProductFlavorUtil.isFlavorTcl()) {
                            intent = new Intent(BootActivity.this, NotConnectActivity.class);
                        } else {
                            intent = new Intent(BootActivity.this, ThirdPartyNotConnectActivity.class);
                        }

                        startActivity(intent);
                    });
                    break;
                }
            }
        }
    }

    private void startWaitThread() {
        new WaitThread().start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (NXTViewProHelper.glassesConnected || NXTViewProHelper.dfuConnected) {
            finish();
            Intent intent;
            if (ProductFlavorUtil.isFlavorTcl()) {
                intent = new Intent(BootActivity.this, NXTViewSettingsActivity.class);
            } else {
                intent = new Intent(BootActivity.this, ThirdPartySettingsActivity.class);
            }

            startActivity(intent);
            return;
        }

        // Device is not connected.
        if (!isUsbDeviceConnected()) {
            finish();
            Intent intent;
            if (ProductFlavorUtil.isFlavorTcl()) {
                intent = new Intent(BootActivity.this, NotConnectActivity.class);
            } else {
                intent = new Intent(BootActivity.this, ThirdPartyNotConnectActivity.class);
            }

            startActivity(intent);
        } else {
            // A matching device is attached but neither flag is set yet, so the service is started
            // and the choice of screen is deferred to WaitThread.
            Intent intent = new Intent(this, ArService.class);
            startService(intent);

            startWaitThread();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        setVisible(true);
    }
}
