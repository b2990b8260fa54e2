package standin;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the glasses' STM32 system bootloader (0x0483:0xDF11, interface 0 of class 0xFE,
 * subclass 1, protocol 2), the DfuSe side of USB DFU 1.1 over control transfers. DNLOAD block 0
 * carries the commands (0x21 set address, 0x41 erase); blocks from 2 write at the address pointer
 * plus (block - 2) * 2048; GETSTATUS runs a download through dfuDNBUSY to dfuDNLOAD-IDLE. A
 * zero-length DNLOAD manifests: the device leaves USB and the glasses come back a second later,
 * reporting {@link #newYear}/{@link #newMonth}/{@link #newDay} when set. It keeps what was written to its
 * flash; {@link #fail} makes every download end in dfuERROR.
 */
public class DfuBootloader extends UsbStandIn {
    static final int DNLOAD = 1, UPLOAD = 2, GETSTATUS = 3, CLRSTATUS = 4, GETSTATE = 5, ABORT = 6;
    static final int IDLE = 2, DNLOAD_SYNC = 3, DNBUSY = 4, DNLOAD_IDLE = 5, MANIFEST_SYNC = 6,
            MANIFEST = 7, UPLOAD_IDLE = 9, ERROR = 10;
    static final int TRANSFER_SIZE = 2048;
    private static final int ERR_TARGET = 0x01, ERR_WRITE = 0x03, ERR_STALLEDPKT = 0x0F;

    public volatile boolean fail;
    public int newYear, newMonth, newDay;

    private final Glasses glasses;
    private final Map<Integer, Byte> flash = new ConcurrentHashMap<>();
    private int state = IDLE;
    private int status;
    private int pointer;
    private int block;
    private byte[] pending;

    DfuBootloader(Glasses glasses) {
        super("/dev/bus/usb/001/003", 0x0483, 0xDF11, 0x2200, usbInterface(0xFE, 1, 2));
        this.glasses = glasses;
    }

    /**
     * What the flash holds at address, erased bytes reading 0xFF.
     */
    public byte[] read(int address, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = flash.getOrDefault(address + i, (byte) 0xFF);
        }
        return data;
    }

    private int error(int code) {
        state = ERROR;
        status = code;
        return -1;
    }

    /**
     * The little-endian address after a DfuSe command byte.
     */
    private int commandAddress() {
        return (pending[1] & 0xFF) | (pending[2] & 0xFF) << 8 | (pending[3] & 0xFF) << 16 | (pending[4] & 0xFF) << 24;
    }

    private void execute() {
        if (fail) {
            error(ERR_WRITE);
        } else if (block >= 2) {
            int address = pointer + (block - 2) * TRANSFER_SIZE;
            for (int i = 0; i < pending.length; i++) {
                flash.put(address + i, pending[i]);
            }
        } else if (block == 1 || pending.length == 0) {
            error(ERR_STALLEDPKT);
        } else if (pending[0] == 0x21 && pending.length == 5) {
            pointer = commandAddress();
        } else if (pending[0] == 0x41 && pending.length == 1) {
            flash.clear();
        } else if (pending[0] == 0x41 && pending.length == 5) {
            int page = commandAddress();
            flash.keySet().removeIf(address -> address >= page && address < page + TRANSFER_SIZE);
        } else {
            error(ERR_TARGET);
        }
    }

    /**
     * The device resets: it leaves USB at once and the glasses enumerate a second later.
     */
    private void manifest() {
        onMain(() -> {
            unplug();
            state = IDLE;
            if (newYear != 0) {
                glasses.year = newYear;
                glasses.month = newMonth;
                glasses.day = newDay;
            }
            new Handler(Looper.getMainLooper()).postDelayed(glasses::plug, 1000);
        });
    }

    @Override
    synchronized int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (!plugged) {
            return -1;
        }
        switch (request) {
            case DNLOAD:
                if (state != IDLE && state != DNLOAD_IDLE) {
                    return error(ERR_STALLEDPKT);
                }
                if (length == 0) {
                    state = MANIFEST_SYNC;
                    return 0;
                }
                pending = Arrays.copyOf(buffer, length);
                block = value;
                state = DNLOAD_SYNC;
                return length;
            case GETSTATUS:
                if (state == DNLOAD_SYNC) {
                    state = DNBUSY;
                    execute();
                } else if (state == DNBUSY) {
                    state = DNLOAD_IDLE;
                } else if (state == MANIFEST_SYNC) {
                    state = MANIFEST;
                    manifest();
                }
                buffer[0] = (byte) status;
                buffer[1] = (byte) (state == DNBUSY ? 5 : 0);   // bwPollTimeout, ms
                buffer[2] = 0;
                buffer[3] = 0;
                buffer[4] = (byte) state;
                buffer[5] = 0;
                return 6;
            case CLRSTATUS:
                if (state == ERROR) {
                    state = IDLE;
                    status = 0;
                }
                return 0;
            case GETSTATE:
                buffer[0] = (byte) state;
                return 1;
            case ABORT:
                state = IDLE;
                return 0;
            case UPLOAD:
                if (state != IDLE && state != UPLOAD_IDLE || value < 2) {
                    return error(ERR_STALLEDPKT);
                }
                state = UPLOAD_IDLE;
                System.arraycopy(read(pointer + (value - 2) * TRANSFER_SIZE, length), 0, buffer, 0, length);
                return length;
            default:
                return error(ERR_STALLEDPKT);
        }
    }
}
