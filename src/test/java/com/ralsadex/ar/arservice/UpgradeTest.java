/*
 * Runs firmware upgrades end to end on the test phone. The settings screen opens the upgrade
 * screen and the user confirms. The test bootloader then receives the bundled DfuSe image through
 * Dfu, and afterwards the glasses reconnect with the new version. Other cases cover refusal for
 * missing firmware or low battery, a failing bootloader, the upgrade notification, and a
 * bootloader already present at boot. Each test starts with the battery at 80 percent.
 */
package com.ralsadex.ar.arservice;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralsadex.ar.arservice.activity.AboutActivity;
import com.ralsadex.ar.arservice.activity.FirmwareUpgradeActivity;
import com.ralsadex.ar.arservice.activity.ThirdPartySettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppTest {
    @Before
    public void chargeBattery() {
        battery(80);
    }

    private void battery(int percent) {
        // Sets the capacity the app reads through BatteryManager.
        shadowOf((BatteryManager) phone.app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, percent);
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /**
     * Walks the user's path: the upgrade row on the settings screen, the upgrade button, then the
     * dialog's positive button. It returns whatever is on top, cast to the upgrade screen.
     */
    private FirmwareUpgradeActivity openUpgradeAndConfirm() {
        phone.start(new Intent(phone.app, ThirdPartySettingsActivity.class));
        phone.top().findViewById(R.id.upgrade_panel).performClick();
        phone.settle();
        phone.top().findViewById(R.id.upgrade_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        return (FirmwareUpgradeActivity) phone.top();
    }

    @Test
    public void upgradeWritesTheBundledFirmwareAndTheGlassesComeBack() throws IOException {
        // So the glasses report 20250610 (25, 6, 10) once upgraded, the version checked at the
        // end.
        glasses.bootloader.newYear = 25;
        glasses.bootloader.newMonth = 6;
        glasses.bootloader.newDay = 10;
        connect();
        FirmwareUpgradeActivity upgrade = openUpgradeAndConfirm();
        assertEquals("20240307", text(R.id.old_version_text));
        assertEquals("20250610", text(R.id.new_version_text));
        // Confirming sends packet (102, 0) to the connected glasses.
        assertTrue(sent(102, 0));
        // The whole write gets up to 10 seconds, and success shows the Upgraded toast.
        assertTrue(phone.waitFor(() -> "Upgraded".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Dfu caps progress at 99 until every block is written, so 100 means the write completed.
        assertEquals(100, ((ProgressBar) upgrade.findViewById(R.id.progress_bar)).getProgress());
        assertEquals("20250610", text(R.id.old_version_text));

        ByteBuffer file;
        // Re-reads the bundled image with the layout readDfuSe uses: an 11-byte prefix, then a
        // 274-byte target header whose last four bytes hold the element count. Each element's
        // bytes must be in bootloader memory at its address.
        try (InputStream in = phone.app.getAssets().open("firmware/" + NXTViewProHelper.newVersionFile)) {
            file = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        }
        // one target; each element is its address, its size and its data
        int elements = file.getInt(11 + 270);
        file.position(11 + 274);
        for (int i = 0; i < elements; i++) {
            int address = file.getInt();
            byte[] data = new byte[file.getInt()];
            file.get(data);
            assertArrayEquals(data, glasses.bootloader.read(address, data.length));
        }

        // Once the bootloader resets, the glasses must reconnect within 5 seconds and report the
        // new version.
        assertTrue(phone.waitFor(() -> NXTViewProHelper.glassesConnected, 5000));
        assertEquals("20250610", NXTViewProHelper.oldVersion);
        assertFalse(NXTViewProHelper.isUpgrading);
    }

    @Test
    public void upgradeRefusesWithoutFirmwareOrBattery() {
        connect();
        String bundled = NXTViewProHelper.newVersionFile;
        phone.start(new Intent(phone.app, FirmwareUpgradeActivity.class));
        // Cleared after the screen opens, so the check happens on the button click. It is restored
        // because AppTest does not reset this static field.
        NXTViewProHelper.newVersionFile = null;
        phone.top().findViewById(R.id.upgrade_button).performClick();
        assertEquals("No Latest Firmware version", ShadowToast.getTextOfLatestToast());
        NXTViewProHelper.newVersionFile = bundled;

        // At 29 percent, the confirmed upgrade is refused with the low-battery toast, and no (102,
        // 0) packet goes out.
        battery(29);
        phone.top().findViewById(R.id.upgrade_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        phone.settle();
        assertEquals(phone.app.getString(R.string.battery_low), ShadowToast.getTextOfLatestToast());
        assertFalse(sent(102, 0));
        assertFalse(NXTViewProHelper.isUpgrading);
    }

    @Test
    public void failingDeviceEndsInTheFailureToastAndClosesTheScreen() {
        // With a failing bootloader, the upgrade must end in the failure toast, close the upgrade
        // screen and leave all three flags false.
        glasses.bootloader.fail = true;
        connect();
        openUpgradeAndConfirm();
        assertTrue(phone.waitFor(() -> "Upgrade failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(phone.top() instanceof FirmwareUpgradeActivity);
        assertFalse(NXTViewProHelper.isUpgrading || NXTViewProHelper.glassesConnected || NXTViewProHelper.dfuConnected);
    }

    @Test
    public void newerBundledFirmwarePostsTheNotificationThatOpensTheUpgrade() throws Exception {
        connect();
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Connecting glasses older than the bundled firmware posts notification 0 within a second.
        assertTrue(phone.waitFor(() -> shadowOf(manager).getNotification(0) != null, 1000));
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("MOLED G", notification.getChannelId());
        // Sending its content intent must open the upgrade screen.
        notification.contentIntent.send();
        phone.settle();
        assertTrue(phone.top() instanceof FirmwareUpgradeActivity);
    }

    @Test
    public void dfuDeviceAtStartPostsTheNotificationAndUpgradesAtOnce() {
        // Only the bootloader is plugged, so at boot the app sees a DFU device and posts the
        // notification straight away.
        glasses.bootloader.plug();
        phone.boot();
        assertTrue(NXTViewProHelper.dfuConnected);
        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(0));

        phone.launch();
        assertTrue(phone.top() instanceof ThirdPartySettingsActivity);
        // With only a bootloader present, the brightness and 3D controls are disabled while the
        // upgrade row stays usable.
        assertFalse(phone.top().findViewById(R.id.brightness_seekbar).isEnabled());
        assertFalse(phone.top().findViewById(R.id.three_d_switch).isEnabled());
        assertTrue(phone.top().findViewById(R.id.upgrade_panel).isEnabled());

        // The upgrade extra of 2 starts the write without any dialog click.
        phone.start(new Intent(phone.app, FirmwareUpgradeActivity.class).putExtra("upgrade", 2));
        // The upgrade must keep running while another screen is opened on top and then finished.
        phone.start(new Intent(phone.app, AboutActivity.class)).finish();   // leave and come back
        phone.settle();
        assertTrue(phone.waitFor(() -> "Upgraded".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // No (102, 0) is sent, since the device is already a bootloader.
        assertFalse(sent(102, 0));
        assertTrue(phone.waitFor(() -> NXTViewProHelper.glassesConnected, 5000));
        assertFalse(ShadowToast.showedToast("Upgrade failed"));
        assertTrue(phone.top() instanceof FirmwareUpgradeActivity);
    }
}
