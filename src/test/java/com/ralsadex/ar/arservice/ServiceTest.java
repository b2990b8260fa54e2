/*
 * Covers the background side of the app. Boot and the helper activity start the service. The
 * service has its first exchange with plugged glasses, and unplugging is handled. Status packets
 * are parsed into the helper's static fields. Two binder APIs let other apps handle brightness and
 * raw packets. Assertions read those static fields and the command packets the test glasses
 * recorded; AppTest resets the fields after each test.
 */
package com.ralsadex.ar.arservice;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;

import com.ralsadex.ar.arservice.activity.ArServiceActivity;
import com.ralsadex.ar.arservice.activity.ThirdPartySettingsActivity;
import com.ralsadex.ar.arservice.service.ArService;
import com.ralsadex.ar.arservice.service.GlassControlService;
import com.ralsadex.ar.usbservice.IUsbCallback;
import com.ralsadex.ar.usbservice.IUsbCallbackApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTest {
    @Test
    public void bootStartsTheService() {
        phone.boot();
        assertNotNull(phone.service(ArService.class));
    }

    @Test
    public void helperRefusesUntilSetupIsFinishedThenStartsAndRestarts() {
        // While setup is not finished, the helper activity must not start the service and shows a
        // dialog instead.
        Settings.Secure.putInt(phone.app.getContentResolver(), "user_setup_complete", 0);
        phone.start(new Intent(phone.app, ArServiceActivity.class));
        assertNull(phone.service(ArService.class));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Settings.Secure.putInt(phone.app.getContentResolver(), "user_setup_complete", 1);
        phone.start(new Intent(phone.app, ArServiceActivity.class).putExtra("RESTART", "sensor restart"));
        // Idling the main looper for 300 ms lets delayed work from the restart run before the
        // service and the last broadcast are checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(phone.service(ArService.class));
        List<Intent> broadcasts = shadowOf(phone.app).getBroadcastIntents();
        assertEquals("com.ralsadex.ar.arservice.ACTION", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void serviceAsksPermissionOpensAndReadsTheGlasses() {
        // Glasses code 1 is read back as level 0, and 3D and wakeup both come through as on.
        glasses.brightnessCode = 1;
        glasses.mode3D = true;
        glasses.wakeup = true;
        connect();
        assertTrue(NXTViewProHelper.glassesConnected);
        // The very first packet the app sends carries command 0.
        assertEquals(0, glasses.commands().get(0)[0]);
        assertEquals("20240307", NXTViewProHelper.oldVersion);
        assertEquals(0, NXTViewProHelper.brightnessLevel);
        assertTrue(NXTViewProHelper.mode3D);
        assertTrue(NXTViewProHelper.wakeupFlag);
        assertTrue(ShadowLog.getLogsForTag("NXTViewProHelper").stream().noneMatch(log -> log.msg.contains("silence")));
    }

    @Test
    public void unplugClosesTheSettingsScreenAndStopsReading() {
        connect();
        assertTrue(phone.launch() instanceof ThirdPartySettingsActivity);
        glasses.unplug();
        // Unplugging must close the open settings screen and clear glassesConnected.
        assertTrue(phone.waitFor(() -> phone.top() == null, 3000));
        assertFalse(NXTViewProHelper.glassesConnected);
    }

    @Test
    public void statusParsingMapsBrightnessAndKeepsItForUnknownCodes() {
        // Each packet becomes a String through ISO-8859-1, so every byte maps to one char of the
        // same value. Byte 41 drives brightness (0 gives level 2) and byte 43 set to 1 turns 3D
        // on.
        byte[] packet = new byte[64];   // a sensor packet (type 0) in the status layout
        packet[41] = 0;
        packet[43] = 1;
        NXTViewProHelper.commandResp(new String(packet, StandardCharsets.ISO_8859_1));
        assertEquals(2, NXTViewProHelper.brightnessLevel);
        assertTrue(NXTViewProHelper.mode3D);
        assertFalse(NXTViewProHelper.wakeupFlag);
        // 0xFD is not a known code, so level 2 is kept.
        packet[41] = (byte) 0xFD;
        NXTViewProHelper.commandResp(new String(packet, StandardCharsets.ISO_8859_1));
        assertEquals(2, NXTViewProHelper.brightnessLevel);
        // Code 2 gives level 1.
        packet[41] = 2;
        NXTViewProHelper.commandResp(new String(packet, StandardCharsets.ISO_8859_1));
        assertEquals(1, NXTViewProHelper.brightnessLevel);
        // 9 is also unknown, so level 1 from the previous packet stays.
        packet[41] = 9;
        NXTViewProHelper.commandResp(new String(packet, StandardCharsets.ISO_8859_1));
        assertEquals(1, NXTViewProHelper.brightnessLevel);
        packet[8] = 0x39;   // not a status: nothing is read
        packet[41] = 4;
        NXTViewProHelper.commandResp(new String(packet, StandardCharsets.ISO_8859_1));
        assertEquals(1, NXTViewProHelper.brightnessLevel);
    }

    @Test
    public void brightnessApiRepliesClampsSendsAndIgnoresTheSameLevel() throws RemoteException {
        connect();
        // The service is built directly and its binder wrapped in a Messenger. Replies go to a
        // main-looper handler that collects each arg1.
        GlassControlService service = Robolectric.buildService(GlassControlService.class).create().get();
        Messenger api = new Messenger(service.onBind(new Intent()));
        List<Integer> replies = new CopyOnWriteArrayList<>();
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.arg1)));

        Message get = Message.obtain(null, GlassControlService.MSG_GET_LUMINANCE);
        get.replyTo = client;
        api.send(get);
        phone.settle();
        // GET replies with the current level in arg1, which is 3 here.
        assertEquals(List.of(3), replies);

        // SET with 9 is clamped to the top level, 4, and sent.
        api.send(Message.obtain(null, GlassControlService.MSG_SET_LUMINANCE, 9, 0));
        phone.settle();
        assertEquals(4, NXTViewProHelper.brightnessLevel);
        assertTrue(sent(9, 4));
        assertTrue(sent(31, 0));

        // Worked trace: the level is already 4, so SET 4 sends nothing. -1 is clamped to 0 and
        // sends (9, 1), so that packet is the first one after count.
        int count = glasses.commands().size();
        api.send(Message.obtain(null, GlassControlService.MSG_SET_LUMINANCE, 4, 0));
        api.send(Message.obtain(null, GlassControlService.MSG_SET_LUMINANCE, -1, 0));
        phone.settle();
        assertEquals(0, NXTViewProHelper.brightnessLevel);
        assertArrayEquals(new int[]{9, 1}, glasses.commands().get(count));
    }

    @Test
    public void usbApiPassesPacketsAndCommandsToOtherApps() throws RemoteException {
        connect();
        // Binds ArService through its AIDL stub, as another app would.
        IUsbCallbackApi api = IUsbCallbackApi.Stub.asInterface(phone.service(ArService.class).onBind(new Intent()));
        List<String> responses = new CopyOnWriteArrayList<>();
        List<String> events = new CopyOnWriteArrayList<>();
        IUsbCallback listener = new IUsbCallback.Stub() {
            @Override
            public void commandResp(String result) {
                responses.add(result);
            }

            @Override
            public void sensorEvent(String event) {
                events.add(event);
            }
        };
        api.registerListener(listener);
        // Registering alone makes the service deliver a response, with no packet queued by the
        // test.
        assertTrue(phone.waitFor(() -> !responses.isEmpty(), 3000));
        // The queued glasses packet reaches sensorEvent with each byte as a char, so byte 42 reads
        // back as char 42. The first response holds 200 at index 1.
        glasses.queue(new byte[]{0x66, 0x10, 42});
        assertTrue(phone.waitFor(() -> !events.isEmpty(), 3000));
        assertEquals(200, responses.get(0).charAt(1));
        assertEquals(42, events.get(0).charAt(2));

        int count = glasses.commands().size();
        // Command 48 with values 1 and 2 is held back, and no packet reaches the glasses. Value 3
        // goes through.
        api.sendCommand(new String(new byte[]{0x66, 48, 1}, StandardCharsets.ISO_8859_1));
        api.sendCommand(new String(new byte[]{0x66, 48, 2}, StandardCharsets.ISO_8859_1));
        assertEquals(count, glasses.commands().size());
        api.sendCommand(new String(new byte[]{0x66, 48, 3}, StandardCharsets.ISO_8859_1));
        assertTrue(sent(48, 3));

        api.unRegisterListener(listener);
        // Unregistering the listener sends (2, 0) to the glasses.
        assertTrue(sent(2, 0));
    }
}
