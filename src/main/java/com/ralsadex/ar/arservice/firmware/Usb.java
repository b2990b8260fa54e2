/*
 * Manages a USB host connection to one device matched by the fixed vendor and product IDs. The
 * caller supplies the UsbManager through setUsbManager and uses the receiver from getUsbReceiver.
 * An attach broadcast or a direct requestPermission call asks the system for access. The
 * permission broadcast then hands the device to setDevice, which opens it, claims interface 0,
 * reads its version and notifies the OnUsbChangeListener. controlTransfer uses the open
 * connection, a detach of the same device calls release, and a null connection marks the
 * disconnected state.
 */
package com.ralsadex.ar.arservice.firmware;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class Usb {

    public static final int USB_VENDOR_ID = 0x0483;
    public static final int USB_PRODUCT_ID = 0xDF11;
    /**
     * Action carried by the permission PendingIntent; the receiver reacts only to this action and
     * to the attach and detach actions.
     */
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private Context context;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbManager usbManager;
    private OnUsbChangeListener changeListener;
    /**
     * Set when the user refuses access and kept until clearDenied, so callers can tell a refusal
     * apart from a device that is simply absent.
     */
    private boolean permissionDenied = false;
    /**
     * Filled in by setDevice from the raw descriptor; it keeps its last value after release.
     */
    private int deviceVersion;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usb = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant that carries no device extra is ignored, while a refusal is recorded
                    // whether or not the extra is present.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usb != null) {
                            setDevice(usb);
                            if (changeListener != null)
                                changeListener.onUsbConnected();
                        }
                    } else {
                        Log.d("DFU Client: USB", "permission denied for device " + usb);
                        permissionDenied = true;
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    // Uses the stored context and looks up the fixed IDs rather than the device in
                    // the intent, so whichever matching device the list holds is requested.
                    requestPermission(Usb.this.context, USB_VENDOR_ID, USB_PRODUCT_ID);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Only the device currently held is released; detaching any other USB device
                    // leaves the connection open.
                    if (usbDevice != null && usbDevice.equals(device)) {
                        release();
                    }
                }
            }
        }

    };

    public Usb(Context context) {
        this.context = context;
    }

    /**
     * Linear scan of the attached devices that returns the first one whose vendor and product IDs
     * both match, or null when none does. usbManager must already be set through setUsbManager.
     */
    private UsbDevice findDevice(int vendorId, int productId) {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice device;
        while (deviceIterator.hasNext()) {
            device = deviceIterator.next();
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        return null;
    }

    public void clearDenied() {
        permissionDenied = false;
    }

    public int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        synchronized (this) {
            // Needs an open connection, which is null before setDevice succeeds and after release.
            // Returns the byte count, or a negative value on failure, as UsbDeviceConnection
            // defines.
            return connection.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }

    /**
     * Builds a multi-line dump of the descriptor fields and every interface and endpoint for
     * logging. The version line comes from the stored deviceVersion, not from the device passed
     * in.
     */
    public String getDeviceInfo(UsbDevice device) {
        if (device == null) return "No device found.";
        StringBuilder sb = new StringBuilder();
        sb.append("Model: " + device.getDeviceName() + "\n");
        sb.append("ID: " + device.getDeviceId() + " (0x" + Integer.toHexString(device.getDeviceId()) + ")\n");
        sb.append("Class: " + device.getDeviceClass() + "\n");
        sb.append("Subclass: " + device.getDeviceSubclass() + "\n");
        sb.append("Protocol: " + device.getDeviceProtocol() + "\n");
        sb.append("Vendor ID " + device.getVendorId() + " (0x" + Integer.toHexString(device.getVendorId()) + ")\n");
        sb.append("Product ID: " + device.getProductId() + " (0x" + Integer.toHexString(device.getProductId()) + ")\n");
        sb.append("Device Ver: 0x" + Integer.toHexString(deviceVersion) + "\n");
        sb.append("Interface count: " + device.getInterfaceCount() + "\n");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbIf = device.getInterface(i);
            sb.append("Interface: " + usbIf.toString() + "\n");
            sb.append("Endpoint Count: " + usbIf.getEndpointCount() + "\n");
            for (int j = 0; j < usbIf.getEndpointCount(); j++) {
                UsbEndpoint ep = usbIf.getEndpoint(j);
                sb.append("Endpoint: " + ep.toString() + "\n");
            }
        }
        return sb.toString();
    }

    public int getDeviceVersion() {
        return deviceVersion;
    }

    public UsbDevice getUsbDevice() {
        return this.usbDevice;
    }

    public BroadcastReceiver getUsbReceiver() {
        return usbReceiver;
    }

    public boolean isConnected() {
        return connection != null;
    }

    public boolean isDenied() {
        return permissionDenied;
    }

    /**
     * Returns true only when an open connection released its interface. With no connection it does
     * nothing and returns false, so a second call just returns false.
     */
    public boolean release() {
        boolean result = false;
        if (connection != null) {
            result = connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        return result;
    }

    public void requestPermission(Context context, int vendorId, int productId) {
        // Permission is requested only if a matching device is present; otherwise nothing happens
        // and no broadcast follows.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        UsbDevice device = findDevice(vendorId, productId);
        if (device != null)
            usbManager.requestPermission(device, permissionIntent);
    }

    public void setDevice(UsbDevice device) {
        // Any earlier connection is released first, so only one interface is claimed at a time.
        release();
        usbDevice = device;
        usbInterface = device.getInterface(0);
        if (device != null) {
            UsbDeviceConnection connection = usbManager.openDevice(device);
            // Passing true to claimInterface detaches a kernel driver bound to the interface, as
            // the Android API defines.
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                Log.i("DFU Client: USB", "open SUCCESS");
                this.connection = connection;
                // Raw descriptors begin with the device descriptor, where bytes 12 and 13 hold the
                // version low and high bytes; for example, 0x00 and 0x02 give 0x0200.
                byte[] descriptor = this.connection.getRawDescriptors();
                // bcdDevice from the device descriptor, little-endian
                deviceVersion = (descriptor[13] & 0xFF) << 8;
                deviceVersion |= descriptor[12] & 0xFF;
                Log.i("USB", getDeviceInfo(device));
            } else {
                Log.e("DFU Client: USB", "open FAIL");
                // A connection that opened but could not claim the interface is closed so it is
                // not left open.
                if (connection != null) {
                    connection.close();
                }
                this.connection = null;
            }
        }
    }

    public void setOnUsbChangeListener(OnUsbChangeListener listener) {
        this.changeListener = listener;
    }

    public void setUsbManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /**
     * The receiver calls this after a granted permission leads to setDevice, even if opening the
     * device failed, so a listener can check isConnected.
     */
    public interface OnUsbChangeListener {
        void onUsbConnected();
    }

}
