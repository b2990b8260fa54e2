/*
 * Reads the bundled firmware through Dfu.readDfuSe and expects two entries, then expects a throw
 * for copies with a changed first byte, a flipped bit or a wrong element count, and for a reader
 * with other ids.
 */
package com.ralsadex.ar.arservice.firmware;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class DfuFileTest {
    private final byte[] bundled = Files.readAllBytes(Paths.get("src/main/assets/firmware/nxtviewpro_20250610.dfu"));
    private final Dfu dfu = new Dfu(0x0483, 0xdf11);

    /**
     * Declared so the field initializer's Files.readAllBytes may throw IOException.
     */
    public DfuFileTest() throws IOException {
    }

    private static void refused(byte[] file, Dfu dfu) {
        assertThrows(Exception.class, () -> dfu.readDfuSe(new ByteArrayInputStream(file)));
    }

    /**
     * The file with one byte changed and its CRC made right again.
     */
    private byte[] changed(int index, int value) {
        byte[] file = bundled.clone();
        file[index] = (byte) value;
        CRC32 crc = new CRC32();
        crc.update(file, 0, file.length - 4);
        // The DFU suffix keeps the CRC without CRC32's final inversion, so it is inverted back.
        int sum = (int) ~crc.getValue();
        for (int i = 0; i < 4; i++) {
            file[file.length - 4 + i] = (byte) (sum >> (8 * i));
        }
        return file;
    }

    @Test
    public void readsTheBundledFileAndRefusesBrokenOrForeignOnes() throws IOException {
        assertEquals(2, dfu.readDfuSe(new ByteArrayInputStream(bundled)).size());
        // The CRC is recomputed, so only the changed DfuSe signature byte can cause the refusal.
        refused(changed(0, 'd'), dfu);
        byte[] corrupt = bundled.clone();
        // Left with its old CRC, this copy fails the checksum.
        corrupt[400] ^= 1;
        refused(corrupt, dfu);
        refused(bundled, new Dfu(0x1BBB, 0xAF50));
        refused(changed(11 + 270, 3), dfu);   // three elements where the file holds two
    }
}
