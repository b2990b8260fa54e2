package com.ralsadex.ar.arservice;

import com.ralsadex.ar.arservice.activity.ThirdPartySettingsActivity;
import com.ralsadex.ar.arservice.service.ArService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class GlassesTest extends AppTest {
    @Test
    public void bootFindsAndReadsThePluggedGlasses() {
        glasses.brightnessCode = 1;
        glasses.mode3D = true;
        glasses.plug();
        phone.boot();
        assertNotNull(phone.service(ArService.class));
        assertTrue(phone.waitFor(() -> NXTViewProHelper.oldVersion != null, 3000));
        assertEquals(0, glasses.commands().get(0)[0]);
        assertEquals("20240307", NXTViewProHelper.oldVersion);
        assertEquals(0, NXTViewProHelper.progress);
        assertTrue(NXTViewProHelper.mode3D);
        assertTrue(phone.launch() instanceof ThirdPartySettingsActivity);
    }
}
