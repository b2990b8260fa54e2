/*
 * Connects to a USB device with fixed vendor and product ids and relays its packets to bound
 * clients. onCreate registers the attach/detach and permission receivers and scans for the device.
 * findDevice either returns a permitted device or requests permission, and initDevice picks its
 * interrupt endpoints, opens it and starts the reading thread. That thread polls the IN endpoint
 * and passes each full packet to NXTViewProHelper and to every registered IUsbCallback, while
 * RemoteCallBinder lets clients register and send commands. closeService, run on detach or
 * destroy, clears isReading so the loop ends; the connection, endpoints and flags are shared by
 * receivers, binder threads and the reading thread.
 */
package com.ralsadex.ar.arservice.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.ProductFlavorUtil;
import com.ralsadex.ar.arservice.firmware.Usb;
import com.ralsadex.ar.usbservice.IUsbCallback;
import com.ralsadex.ar.usbservice.IUsbCallbackApi;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class ArService extends Service {
    private static String logTag = "ArService";
    private UsbManager usbManager = null;
    private UsbDeviceConnection connection = null;
    /**
     * Set by initDevice only to an interrupt IN endpoint at address 0x81; null means no usable
     * device, and both initDevice and the read loop stop on it.
     */
    private UsbEndpoint readEndpoint;
    /**
     * Interrupt OUT endpoint at address 0x01; it can stay null while reading works, and then
     * sendUsbCommand returns false and sendCommand drops commands.
     */
    private UsbEndpoint writeEndpoint;
    private UsbInterface usbInterface;
    private PendingIntent permissionIntent;
    private Thread readThread = null;

    /**
     * True from startReadingThread until closeService, or until the loop finds no connection;
     * while true, initDevice and findDevice return early and a detach triggers a presence check.
     */
    private boolean isReading = false;
    /**
     * When set, the read loop sends command 0 once on its next pass; it is set when the thread
     * starts, on each registration and after the last client unregisters.
     */
    private boolean checkPending = false;

    private IBinder binder = null;

    /**
     * Set inside the loop and cleared when run ends; startReadingThread starts its new thread only
     * while this is false.
     */
    private boolean threadRunning = false;

    /**
     * Every pass pairs beginBroadcast with finishBroadcast, because RemoteCallbackList allows only
     * one broadcast at a time.
     */
    private RemoteCallbackList<IUsbCallback>
            callbacks = new RemoteCallbackList<>();

    /**
     * Receives the result of the requestPermission call in findDevice and initialises the device
     * if permission was granted and its ids match.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "Usb permission receiver, onReceive: " + intent);
            String action = intent.getAction();
            if ("com.linc.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing extra defaults to false and is treated as a denial.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)){
                        if(device != null){
                            int productId = device.getProductId();
                            int vendorId = device.getVendorId();
                            if(44880 == productId && 7099 == vendorId) {
                                initDevice(device);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Attach events start a fresh scan; detach events either shut the connection or dismiss the
     * DFU dialog, depending on whether reading is active.
     */
    private final BroadcastReceiver deviceEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(logTag, "Usb insert & remove events receiver, onReceive: " + intent);
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // The device list is rescanned instead of using the intent's device. findDevice
                // returns null while reading or while permission is still pending, so this only
                // initialises a device that is already permitted.
                UsbDevice device = findDevice();
                if (device != null) {
                    initDevice(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // The detach may concern some other device, so the service closes only when no
                // device with the matching ids is left in the list.
                if(isReading) {
                    boolean isExistNXTViewPro = false;
                    Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
                    while(deviceIterator.hasNext()) {
                        UsbDevice device = deviceIterator.next();
                        int vendorId = device.getVendorId();
                        int productId = device.getProductId();
                        if (44880 == productId && 7099 == vendorId) {
                            isExistNXTViewPro = true;
                            break;
                        }
                    }
                    if (!isExistNXTViewPro) {
                        closeService();
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // Turns the screen on for 3000 ms; the timed acquire releases the lock by
                        // itself.
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:bright");
                        wakeLock.acquire(3000);
                    }
                } else {
                    // Outside reading, only a detach of the DFU-mode device matters here.
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    int vendorId = device.getVendorId();
                    int productId = device.getProductId();
                    // device in DFU (firmware update) mode
                    if (Usb.USB_PRODUCT_ID == productId && Usb.USB_VENDOR_ID == vendorId) {
                        NXTViewProHelper.hideDfuDialog();
                    }
                }
            }
        }
    };

    /**
     * Only interface 0 is inspected. The method is synchronized with closeService, so opening and
     * closing never interleave on the shared fields.
     */
    private synchronized void initDevice(UsbDevice newUsbDevice) {
        UsbInterface anInterface = newUsbDevice.getInterface(0);
        Log.d(logTag, "initDevice: isReading = " + isReading);
        if(isReading) {
            return;
        }

        // Only interrupt endpoints with the expected addresses are kept; if an address repeats,
        // the later endpoint replaces the earlier one.
        for (int i = 0; i < anInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = anInterface.getEndpoint(i);

            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && endpoint.getAddress() == 0x81) {
                    readEndpoint = endpoint;
                } else if(endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getAddress() == 0x01) {
                    writeEndpoint = endpoint;
                }
            }
        }

        // Without an IN endpoint the device is not opened; the null interface also keeps
        // startReadingThread from proceeding.
        if(null == readEndpoint){
            Log.e(logTag,"Init usb device failed.");
            usbInterface = null;
            return;
        } else {
            usbInterface = anInterface;
            // openDevice returns null if the device cannot be opened, and startReadingThread then
            // returns without starting a thread.
            connection = usbManager.openDevice(newUsbDevice);
            if(!isReading) {
                startReadingThread();
            }
        }
    }

    /**
     * Clearing isReading ends the read loop at its next while check, at most one 100 ms read
     * timeout later. The thread is not joined; only its reference is dropped.
     */
    private synchronized void closeService() {
        if(isReading) {
            isReading = false;
        }
        readEndpoint = null;
        writeEndpoint = null;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        readThread = null;
        Log.d(logTag, "Close usb service.");
    }

    /**
     * Returns the first device with the matching ids that already has permission. Matching devices
     * without permission get a request and the scan goes on, so the caller sees null until the
     * permission receiver fires. Each matching device also turns the screen on for 1000 ms.
     */
    private UsbDevice findDevice() {
        if (isReading) {
            Log.d(logTag, "Usb device is already available.");
            return null;
        }
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        if(null != usbManager) {
            Iterator<UsbDevice> deviceIterator = usbManager.getDeviceList().values().iterator();
            while(deviceIterator.hasNext()){
                UsbDevice usbDevice = deviceIterator.next();
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                Log.d(logTag,"ID " + vendorId + " " + productId);
                // device in DFU (firmware update) mode
                if (Usb.USB_VENDOR_ID == vendorId && Usb.USB_PRODUCT_ID == productId) {
                    NXTViewProHelper.onDfuConnected();
                }
                if (44880 == productId && 7099 == vendorId) {
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                    PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myapp:bright");
                    wakeLock.acquire(1000);

                    if (usbManager.hasPermission(usbDevice)) {
                        return usbDevice;
                    } else {
                        Log.d(logTag, "no permission so far, start to request permission.");
                        usbManager.requestPermission(usbDevice, permissionIntent);
                    }
                }
            }
        }

        // Reached whenever no permitted device is returned, including right after a permission
        // request. For the flavor that ProductFlavorUtil reports, three settings are reset to 0.
        Log.e(logTag,"Failed to find the new usb device.");
        if(ProductFlavorUtil.isFlavorTcl()) {
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
            Settings.Secure.putInt(getContentResolver(), "nxtview_pro_plugged", 0);
            Settings.Secure.putInt(getContentResolver(), "nxtview_pro_is_sleep", 0);
        }
        return null;
    }

    /**
     * Needs both connection and interface, and returns quietly otherwise. The interface is claimed
     * with force, detaching any kernel driver, and the flags are set before the thread exists so
     * its loop sees them.
     */
    private void startReadingThread(){
        if(null == connection || null == usbInterface) {
            return;
        }
        connection.claimInterface(usbInterface, true);
        isReading = true;
        checkPending = true;
        if (null != readThread) {
            if (readThread.isAlive()) {
                try {
                    readThread.interrupt();
                } catch (Exception e) {}
            }
            readThread = null;
        }
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int length = 0;
                // Each pass begins a broadcast, sends any pending check command, and reads one
                // packet with a 100 ms timeout. It then dispatches the packet and always ends the
                // broadcast before the next pass.
                while(isReading) {
                    synchronized (this) {
                        threadRunning = true;
                        int total = callbacks.beginBroadcast();
                        if (checkPending) {
                            // A failed send is only logged; the loop keeps reading.
                            if (sendUsbCommand(0, 0)) {
                                Log.d(logTag, "Check device is available or not.");
                            } else {
                                Log.e(logTag, "Failed to send command. Terminate the reading thread.1");
                            }
                            checkPending = false;
                        }
                        byte[] chunk = null;
                        // If closeService nulled the connection or endpoint between passes,
                        // isReading is cleared here and continue re-checks the now-false loop
                        // condition.
                        if(null == connection || null == readEndpoint) {
                            isReading = false;
                            callbacks.finishBroadcast();
                            continue;
                        }
                        try {
                            chunk = new byte[readEndpoint.getMaxPacketSize()];
                            // bulkTransfer returns the number of bytes read, or a negative value
                            // on timeout or failure.
                            length = connection.bulkTransfer(readEndpoint, chunk, chunk.length, 100);
                        } catch (Exception e) {
                            length = -1;
                        }
                        // Only reads of at least 64 bytes are dispatched; short reads, timeouts
                        // and failures are dropped. For example, a 64-byte max packet read in full
                        // is sent on, while a -1 from a timeout is not.
                        if (length >= 64) {
                            // ISO_8859_1 maps each byte to one char from 0 to 255, so clients can
                            // recover the exact bytes, just as sendCommand does with getBytes.
                            String packet = new String(chunk, StandardCharsets.ISO_8859_1);
                            try {
                                // The helper receives every packet before any client, whatever its
                                // type.
                                NXTViewProHelper.commandResp(packet);
                                for (int i = 0; i < total; i++) {
                                    // a client that died misses the packet; the others still get it
                                    try {
                                        // -56 (0xC8) marks a command response, anything else is sensor data
                                        if (chunk[1] == -56) {
                                            callbacks.getBroadcastItem(i).commandResp(packet);
                                        } else {
                                            callbacks.getBroadcastItem(i).sensorEvent(packet);
                                        }
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } finally {
                                // The finally block ends the broadcast even if the helper throws.
                                callbacks.finishBroadcast();
                            }
                        } else {
                            callbacks.finishBroadcast();
                        }
                    }
                }
                Log.d(logTag, "run: stop sensor data");
                // Once the loop ends, every remaining client and the helper get one synthetic
                // command response.
                int total = callbacks.beginBroadcast();
                try {
                    // Byte 1 is set to -56 so receivers treat this as a command response; byte 8
                    // is -1 (0xFF) and all other bytes are zero.
                    byte[] ret = new byte[64];
                    ret[1] = -56;
                    ret[8] = -1;
                    NXTViewProHelper.commandResp(new String(ret, StandardCharsets.ISO_8859_1));
                    if (total > 0) {
                        for (int i = 0; i < total; i++) {
                            try {
                                callbacks.getBroadcastItem(i).commandResp(new String(ret, StandardCharsets.ISO_8859_1));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    callbacks.finishBroadcast();
                }
                // Clearing this lets a later startReadingThread start its new thread.
                threadRunning = false;
                Log.d(logTag, "End of reading thread.");
            }
        });
        Log.d(logTag,"Start the reading thread here to retrieve sensors(acc, gyro, mag)");
        readThread.setPriority(Thread.MAX_PRIORITY);
        // While an earlier loop still runs, the new thread is not started, and the earlier loop
        // goes on using the shared fields because isReading was set true again.
        if(!threadRunning) {
            readThread.start();
        }
    }

    /**
     * Binder calls run on binder threads, so they run alongside the reading thread and share the
     * same fields.
     */
    private final class RemoteCallBinder extends IUsbCallbackApi.Stub {
        @Override
        public void registerListener(IUsbCallback listener) throws RemoteException {
            Log.d(logTag, "Client registerListener.");
            // Re-arms the check so the read loop sends command 0 on its next pass after a client
            // joins.
            checkPending = true;
            if (null == callbacks) {
                return;
            }
            callbacks.register(listener);
        }

        @Override
        public void sendCommand(String commandString) throws RemoteException {
            // Bytes 1 and 2 are read without a length check, so the string must hold at least
            // three characters.
            byte[] cmd = commandString.getBytes(StandardCharsets.ISO_8859_1);
            final byte commandId = cmd[1];
            final byte value = cmd[2];
            Log.d(logTag,"sendCommand " + commandId + " " + value);
            // calibration requests (48 with value 1 or 2) are ignored
            if(48 == commandId){
                if(1 == value){
                    return;
                } else if(2 == value){
                    return;
                }
            }

            if(null == connection || null == writeEndpoint){
                Log.e(logTag, "Usb device connection is not available.");
                return;
            }
            // The whole buffer is written as given, with a 100 ms timeout; the result is ignored.
            connection.bulkTransfer(writeEndpoint,cmd,cmd.length,100);
        }

        @Override
        public void unRegisterListener(IUsbCallback listener) throws RemoteException {
            Log.d(logTag, "Client unRegisterListener.");
            if(null == callbacks) {
                return;
            }
            callbacks.unregister(listener);
            // When the last client leaves, command 2 is sent, and the re-armed check makes the
            // loop send command 0 on its next pass.
            if (callbacks.getRegisteredCallbackCount() == 0) {
                sendUsbCommand(2, 0);
                checkPending = true;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag,"Usb service is bound.");
        // One binder is created lazily and shared by every binding.
        if(null == binder) {
            binder = new RemoteCallBinder();
        }
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NXTViewProHelper.init(this);
        // Receivers are registered before the first scan, so an attach or permission result that
        // arrives after it is not missed.
        IntentFilter deviceEventFilter = new IntentFilter();
        deviceEventFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        deviceEventFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(deviceEventReceiver, deviceEventFilter);

        // Built before findDevice runs, because findDevice passes it to requestPermission.
        permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.linc.USB_PERMISSION"), 0);
        IntentFilter permissionFilter = new IntentFilter("com.linc.USB_PERMISSION");
        registerReceiver(permissionReceiver, permissionFilter);

        UsbDevice usbDevice = findDevice();
        if (usbDevice != null) {
            initDevice(usbDevice);
        }
        Log.d(logTag,"onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Receivers are removed before closing, so no event can reopen the device during teardown.
        unregisterReceiver(deviceEventReceiver);
        unregisterReceiver(permissionReceiver);
        closeService();
        Log.d(logTag,"onDestroy");
        NXTViewProHelper.destroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProductFlavorUtil.isFlavorTcl()) {
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Builds a 64-byte packet with byte 0 = 0x66, byte 1 = command id, byte 2 = value and zeros
     * elsewhere, and reports success when bulkTransfer wrote a positive count. The casts keep the
     * low 8 bits, so an id of 200 is sent as -56.
     */
    public boolean sendUsbCommand(int commandId, int value) {
        if(null == connection || null == writeEndpoint) {
            return false;
        }
        byte[] command = new byte[64];
        command[0] = (byte) 0x66;
        command[1] = (byte) commandId;
        command[2] = (byte) value;
        int length = connection.bulkTransfer(writeEndpoint, command, 64, 100);
        Log.d(logTag,"Try to sendUsbCommand: " + commandId + ", value: " + value);

        if (length > 0) {
            return true;
        } else {
            return false;
        }

    }

    @Deprecated
    public void setBrightness(byte brightness) {
        sendUsbCommand(8, brightness);
    }

    public void setLuminanceMode(byte mode) {
        sendUsbCommand(9, mode);
    }

}
