package com.ralsadex.ar.arservice;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Glasses;
import standin.Phone;
import standin.ShadowStandInConnection;
import standin.ShadowStandInUsbManager;

/**
 * A phone with its setup finished and a pair of glasses at hand, not plugged; everything the app
 * started is stopped after each test, and the app's shared state starts anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInConnection.class})
public abstract class AppTest {
    protected Phone phone;
    protected Glasses glasses;

    @Before
    public void setUpPhone() {
        phone = new Phone(true);
        glasses = new Glasses();
    }

    @After
    public void tearDownPhone() {
        phone.shutdown();
        NXTViewProHelper.glassesConnected = false;
        NXTViewProHelper.dfuConnected = false;
        NXTViewProHelper.isUpgrading = false;
        NXTViewProHelper.progress = 3;
        NXTViewProHelper.oldVersion = null;
        NXTViewProHelper.oldVersionInt = -1;
        NXTViewProHelper.mode3D = false;
        NXTViewProHelper.wakeupFlag = false;
    }
}
