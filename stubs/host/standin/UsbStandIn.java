package standin;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in, not hardware: the common part of the USB devices that this machine lacks (the glasses
 * and their DFU bootloader). Plugging adds the device to Robolectric's UsbManager and sends
 * ACTION_USB_DEVICE_ATTACHED with EXTRA_DEVICE, as Android does; unplugging removes it and sends
 * ACTION_USB_DEVICE_DETACHED. ShadowStandInConnection hands each transfer to the device it opened.
 */
public abstract class UsbStandIn {
    private static final Map<String, UsbStandIn> devices = new ConcurrentHashMap<>();

    public final UsbDevice device;
    private final int bcdDevice;
    protected volatile boolean plugged;

    protected UsbStandIn(String name, int vendorId, int productId, int bcdDevice, UsbInterface usbInterface) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        this.bcdDevice = bcdDevice;
        devices.put(name, this);
    }

    protected static UsbInterface usbInterface(int interfaceClass, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "", interfaceClass, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    static UsbStandIn of(UsbDevice device) {
        return devices.get(device.getDeviceName());
    }

    private static void broadcast(String action, UsbDevice device) {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Runs on the main looper, where Android delivers USB broadcasts from.
     */
    protected static void onMain(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    public void plug() {
        plugged = true;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    public void unplug() {
        plugged = false;
        shadowOf(usbManager()).removeUsbDevice(device);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    /**
     * The standard 18-byte device descriptor.
     */
    byte[] rawDescriptors() {
        // Only the device descriptor, whereas a real device's raw descriptors also carry its
        // configuration, interface and endpoint descriptors.
        return new byte[]{18, 1, 0x00, 0x02, 0, 0, 0, 64,
                (byte) device.getVendorId(), (byte) (device.getVendorId() >> 8),
                (byte) device.getProductId(), (byte) (device.getProductId() >> 8),
                (byte) bcdDevice, (byte) (bcdDevice >> 8), 1, 2, 3, 1};
    }

    int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return -1;
    }

    int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        return -1;
    }
}
