package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the kernel's USB device file: a shadow of UsbDeviceConnection that hands every
 * transfer to the stand-in device it was opened for.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection {
    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbStandIn standIn() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbStandIn.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return standIn().plugged;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return standIn().rawDescriptors();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return standIn().bulkTransfer(endpoint, buffer, length, timeout);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout is dropped here.
        return standIn().controlTransfer(requestType, request, value, index, buffer, length);
    }
}
