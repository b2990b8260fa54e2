package com.ralsadex.ar.arservice;

import com.ralsadex.ar.arservice.activity.ThirdPartyNotConnectActivity;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class LauncherTest extends AppTest {
    @Test
    public void opensTheGuideWhenNothingIsPlugged() {
        assertTrue(phone.launch() instanceof ThirdPartyNotConnectActivity);
    }
}
