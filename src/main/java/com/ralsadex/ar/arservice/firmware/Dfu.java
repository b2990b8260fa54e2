package com.ralsadex.ar.arservice.firmware;

import android.content.Context;

import com.ralsadex.ar.arservice.NXTViewProHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

/**
 * USB DFU 1.1 client with ST's DfuSe extension, as the STM32 system bootloader speaks it. It writes
 * the bundled DfuSe file through Usb.controlTransfer on interface 0: erase, then each element in
 * blocks at its address, then leave DFU so the device manifests and resets.
 */
public class Dfu {
    private static final int REQUEST_OUT = 0x21;   // host to device, class, interface
    private static final int REQUEST_IN = 0xA1;    // device to host, class, interface
    private static final int DFU_DNLOAD = 1;
    private static final int DFU_GETSTATUS = 3;
    private static final int DFU_CLRSTATUS = 4;
    private static final int DFU_ABORT = 6;

    private static final int STATE_DFU_IDLE = 2;
    private static final int STATE_DFU_DNLOAD_SYNC = 3;
    private static final int STATE_DFU_DNBUSY = 4;
    private static final int STATE_DFU_DNLOAD_IDLE = 5;
    private static final int STATE_DFU_ERROR = 10;

    private static final int DFUSE_SET_ADDRESS = 0x21;
    private static final int DFUSE_ERASE = 0x41;
    // wTransferSize of the STM32 system bootloader
    private static final int TRANSFER_SIZE = 2048;
    private static final int TIMEOUT = 5000;

    private final int vendorId;
    private final int productId;
    private Usb usb;
    private DfuListener listener;
    private UpgradeListener upgradeListener;

    /**
     * Set from another thread to end the running upgrade before its next transfer.
     */
    public volatile boolean needStop = false;

    public interface DfuListener {
        void onStatusMsg(String msg);
    }

    static class Element {
        final int address;
        final byte[] data;

        Element(int address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }

    private static class StopException extends IOException {
    }

    public Dfu(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public void setListener(DfuListener listener) {
        this.listener = listener;
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    public void setUsb(Usb usb) {
        this.usb = usb;
    }

    public boolean isUsbConnected() {
        return usb != null && usb.isConnected();
    }

    /**
     * Blocks until the upgrade ends; the outcome arrives through the UpgradeListener. A stop
     * request ends it quietly.
     */
    public void upgradeFirmware(Context context) {
        try {
            List<Element> elements = readDfuSe(context.getAssets().open("firmware/" + NXTViewProHelper.newVersionFile));
            long total = 0;
            for (Element element : elements) {
                total += element.data.length;
            }
            clearErrorState();
            status("Erasing");
            download(0, new byte[]{(byte) DFUSE_ERASE});
            long written = 0;
            for (Element element : elements) {
                status("Writing " + element.data.length + " bytes at 0x" + Integer.toHexString(element.address));
                setAddress(element.address);
                for (int offset = 0, block = 2; offset < element.data.length; offset += TRANSFER_SIZE, block++) {
                    int end = Math.min(element.data.length, offset + TRANSFER_SIZE);
                    download(block, Arrays.copyOfRange(element.data, offset, end));
                    written += end - offset;
                    upgradeListener.onProgress((int) Math.min(99, written * 100 / total));
                }
            }
            upgradeListener.onProgress(100);
            leaveDfu(elements.get(0).address);
            status("Upgrade finished");
            upgradeListener.onFinish();
        } catch (StopException e) {
            status("Upgrade stopped");
        } catch (Exception e) {
            status("Upgrade failed: " + e);
            upgradeListener.onError();
        }
    }

    /**
     * Parses a DfuSe file: prefix, targets of address and data elements, and a suffix whose ids
     * and CRC must match. Only targets for alternate setting 0 (the internal flash) are taken.
     */
    List<Element> readDfuSe(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        byte[] file = out.toByteArray();
        ByteBuffer bytes = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int suffix = file.length - 16;
        if (suffix < 11 || !"DfuSe".equals(new String(file, 0, 5, "US-ASCII"))
                || !"UFD".equals(new String(file, suffix + 8, 3, "US-ASCII")) || file[suffix + 11] != 16) {
            throw new IOException("not a DfuSe file");
        }
        CRC32 crc = new CRC32();
        crc.update(file, 0, file.length - 4);
        if ((int) ~crc.getValue() != bytes.getInt(suffix + 12)) {
            throw new IOException("CRC mismatch");
        }
        if ((bytes.getShort(suffix + 2) & 0xFFFF) != productId || (bytes.getShort(suffix + 4) & 0xFFFF) != vendorId) {
            throw new IOException("file is for another device");
        }
        List<Element> elements = new ArrayList<>();
        int targets = file[10] & 0xFF;
        bytes.position(11);
        for (int t = 0; t < targets; t++) {
            int start = bytes.position();
            if (!"Target".equals(new String(file, start, 6, "US-ASCII"))) {
                throw new IOException("bad target " + t);
            }
            int alternate = file[start + 6];
            int count = bytes.getInt(start + 270);
            bytes.position(start + 274);
            for (int i = 0; i < count; i++) {
                int address = bytes.getInt();
                byte[] data = new byte[bytes.getInt()];
                bytes.get(data);
                if (alternate == 0) {
                    elements.add(new Element(address, data));
                }
            }
        }
        if (elements.isEmpty() || bytes.position() != suffix) {
            throw new IOException("bad image layout");
        }
        return elements;
    }

    private void status(String msg) {
        if (listener != null) {
            listener.onStatusMsg(msg);
        }
    }

    private int transfer(int requestType, int request, int value, byte[] data, int length) throws IOException {
        if (needStop) {
            throw new StopException();
        }
        int result = usb.controlTransfer(requestType, request, value, 0, data, length, TIMEOUT);
        if (result != length) {
            throw new IOException("transfer failed: request " + request + ", result " + result);
        }
        return result;
    }

    /**
     * Returns the state after a GETSTATUS, failing on an error status. The caller waits
     * bwPollTimeout before asking again.
     */
    private int[] getStatus() throws IOException {
        byte[] buffer = new byte[6];
        transfer(REQUEST_IN, DFU_GETSTATUS, 0, buffer, 6);
        int pollTimeout = (buffer[1] & 0xFF) | (buffer[2] & 0xFF) << 8 | (buffer[3] & 0xFF) << 16;
        return new int[]{buffer[0] & 0xFF, buffer[4] & 0xFF, pollTimeout};
    }

    private void clearErrorState() throws IOException {
        int[] status = getStatus();
        if (status[1] == STATE_DFU_ERROR) {
            transfer(REQUEST_OUT, DFU_CLRSTATUS, 0, null, 0);
            status = getStatus();
        }
        if (status[1] != STATE_DFU_IDLE) {
            transfer(REQUEST_OUT, DFU_ABORT, 0, null, 0);
            status = getStatus();
        }
        if (status[1] != STATE_DFU_IDLE) {
            throw new IOException("device not idle: state " + status[1]);
        }
    }

    /**
     * Block 0 carries DfuSe commands; data blocks from 2 land at the address pointer plus
     * (block - 2) * TRANSFER_SIZE. Each download is polled until the device is idle again.
     */
    private void download(int block, byte[] data) throws IOException {
        transfer(REQUEST_OUT, DFU_DNLOAD, block, data, data.length);
        while (true) {
            int[] status = getStatus();
            if (status[0] != 0 || status[1] == STATE_DFU_ERROR) {
                throw new IOException("device error: status " + status[0] + ", state " + status[1]);
            }
            if (status[1] == STATE_DFU_DNLOAD_IDLE) {
                return;
            }
            if (status[1] != STATE_DFU_DNBUSY && status[1] != STATE_DFU_DNLOAD_SYNC) {
                throw new IOException("unexpected state " + status[1]);
            }
            try {
                Thread.sleep(status[2]);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private void setAddress(int address) throws IOException {
        download(0, new byte[]{(byte) DFUSE_SET_ADDRESS, (byte) address, (byte) (address >> 8),
                (byte) (address >> 16), (byte) (address >> 24)});
    }

    /**
     * A zero-length download after pointing at the start makes the device manifest and reset; it
     * may drop off the bus before answering the last GETSTATUS.
     */
    private void leaveDfu(int address) throws IOException {
        setAddress(address);
        transfer(REQUEST_OUT, DFU_DNLOAD, 2, null, 0);
        try {
            getStatus();
        } catch (IOException ignored) {
        }
    }
}
