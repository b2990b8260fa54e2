package com.ralsadex.ar.arservice;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Glasses;
import standin.Phone;
import standin.ShadowStandInConnection;
import standin.ShadowStandInUsbManager;

import static org.junit.Assert.assertTrue;

/**
 * A phone with its setup finished and a pair of glasses at hand, not plugged; everything the app
 * started is stopped after each test, and the app's shared state starts anew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInConnection.class})
public abstract class AppTest {
    protected Phone phone;
    protected Glasses glasses;
    private Set<Thread> threadsBefore;

    @Before
    public void setUpPhone() {
        threadsBefore = Thread.getAllStackTraces().keySet();
        phone = new Phone(true);
        glasses = new Glasses();
    }

    /**
     * Plugs the glasses into a booted phone and waits until the app has read their status.
     */
    protected void connect() {
        glasses.plug();
        phone.boot();
        assertTrue(phone.waitFor(() -> NXTViewProHelper.oldVersion != null, 3000));
    }

    protected boolean sent(int command, int value) {
        for (int[] packet : glasses.commands()) {
            if (packet[0] == command && packet[1] == value) {
                return true;
            }
        }
        return false;
    }

    @After
    public void tearDownPhone() throws InterruptedException {
        phone.shutdown();
        // the app's own threads (unnamed) end before its shared state is reset
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-") && !threadsBefore.contains(thread)) {
                thread.join(3000);
            }
        }
        NXTViewProHelper.glassesConnected = false;
        NXTViewProHelper.dfuConnected = false;
        NXTViewProHelper.isUpgrading = false;
        NXTViewProHelper.brightnessLevel = 3;
        NXTViewProHelper.oldVersion = null;
        NXTViewProHelper.oldVersionInt = -1;
        NXTViewProHelper.mode3D = false;
        NXTViewProHelper.wakeupFlag = false;
    }
}
