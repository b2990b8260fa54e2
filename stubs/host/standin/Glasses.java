package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the AR glasses (0x1BBB:0xAF50), which this machine lacks. Interface 0 has the
 * interrupt endpoints 0x81 (in) and 0x01 (out), with 64-byte packets. Every packet written to it
 * is kept in order; command 0 is answered with a status packet built from the fields below,
 * commands 6/7, 9 and 0x38 set 3D, the brightness code and wake-up, and command 102 makes the
 * glasses leave USB and come back as their DFU bootloader. A run may queue any other packet.
 */
public class Glasses extends UsbStandIn {
    public static final int PACKET = 64;

    public int year = 24;
    public int month = 3;
    public int day = 7;
    public long deviceTime = 500000;
    public volatile int brightnessCode = 3;
    public volatile boolean mode3D;
    public volatile boolean wakeup;
    public final DfuBootloader bootloader = new DfuBootloader(this);

    private final List<byte[]> written = new ArrayList<>();
    private final BlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();

    public Glasses() {
        super("/dev/bus/usb/001/002", 0x1BBB, 0xAF50, 0x0100, usbInterface(3, 0, 0,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, PACKET, 1)));
    }

    /**
     * The packets written so far, each as {command, value}.
     */
    public synchronized List<int[]> commands() {
        List<int[]> commands = new ArrayList<>();
        for (byte[] packet : written) {
            commands.add(new int[]{packet[1] & 0xFF, packet[2] & 0xFF});
        }
        return commands;
    }

    public void queue(byte[] packet) {
        incoming.add(Arrays.copyOf(packet, PACKET));
    }

    private byte[] status() {
        byte[] packet = new byte[PACKET];
        packet[1] = (byte) 200;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (deviceTime >> (8 * i));
        }
        packet[8] = 0x00;   // available
        packet[36] = (byte) year;
        packet[37] = (byte) (year >> 8);
        packet[38] = (byte) month;
        packet[39] = (byte) day;
        packet[41] = (byte) brightnessCode;
        packet[43] = (byte) (mode3D ? 1 : 0);
        packet[44] = (byte) (wakeup ? 1 : 0);
        return packet;
    }

    @Override
    int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (!plugged) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            synchronized (this) {
                written.add(Arrays.copyOf(buffer, length));
            }
            int command = buffer[1] & 0xFF;
            int value = buffer[2];
            if (command == 0) {
                queue(status());
            } else if (command == 6 || command == 7) {
                mode3D = command == 6;
            } else if (command == 9) {
                brightnessCode = value;
            } else if (command == 0x38) {
                wakeup = value == 1;
            } else if (command == 102) {
                onMain(() -> {
                    unplug();
                    bootloader.plug();
                });
            }
            return length;
        }
        try {
            byte[] packet = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null || !plugged) {
                return -1;
            }
            System.arraycopy(packet, 0, buffer, 0, Math.min(length, PACKET));
            return PACKET;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
