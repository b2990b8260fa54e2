/*
 * Tracks whether a pair of glasses is connected, using status messages that ArService passes in as
 * strings, and reacts to plug, unplug and firmware-update events with notifications, overlay
 * dialogs, settings writes and listener callbacks. init must run first: it stores the service,
 * creates the handler on the calling thread's looper, reads the bundled firmware version from
 * assets and creates the notification channel. commandResp decodes each message, and handleStatus
 * compares the reported version with the bundled one and calls notifyPlug or notifyUnplug, which
 * set glassesConnected under the class lock. All state is static and shared across calls, and
 * destroy unregisters the observer that init registered.
 */
package com.ralsadex.ar.arservice;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.core.app.NotificationCompat;

import com.ralsadex.ar.arservice.activity.FirmwareUpgradeActivity;
import com.ralsadex.ar.arservice.activity.NXTViewSettingsActivity;
import com.ralsadex.ar.arservice.service.ArService;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class NXTViewProHelper {

    private static final String TAG = NXTViewProHelper.class.getSimpleName();

    /**
     * Set by init, and every other method that uses it assumes init has already run.
     */
    private static ArService service;
    /**
     * Created in init with new Handler(), so it is bound to the looper of the thread that called
     * init; dialogs and notifications are posted through it so that they run on that thread.
     */
    private static Handler handler;
    /**
     * Only one plug listener is held: each call to setGlassPlugListener replaces the previous one,
     * and notifyPlug calls it every time the glasses become available.
     */
    private static GlassPlugListener glassPlugListener;
    /**
     * init creates only one of these two observers, chosen by flavor, and destroy unregisters that
     * same one using the same flavor checks.
     */
    private static DesktopModeObserver desktopModeObserver;
    private static DesktopModeObserverOttawa desktopModeObserverOttawa;
    /**
     * Built by onDfuConnected; a new one dismisses the old one, and hideDfuDialog and hideNXTView
     * also dismiss it.
     */
    private static AlertDialog upgradeDialog;
    /**
     * Built by showUpgradeDialog; confirming the launcher choice in the mode dialog dismisses it.
     */
    private static AlertDialog firmwareDialog;
    private static AlertDialog modeDialog;
    private static NotificationManager notificationManager;
    private static Notification notification;

    /**
     * Unplug listeners. hideNXTView calls each one and then empties the list, so a listener must
     * register again for every connection.
     */
    private static ArrayList<GlassListener> glassListeners = new ArrayList<>();

    /**
     * Ranges from 0 to 4, set from byte 41 of an available-status message, and starts at 3.
     */
    public static int brightnessLevel = 3;

    /**
     * True from notifyPlug until notifyUnplug. handleStatus uses it to act only on the first
     * available message, and the observers and pcModeReceiver do nothing while it is false.
     */
    public static boolean glassesConnected = false;
    public static boolean dfuConnected = false;
    public static boolean isUpgrading = false;
    /**
     * The newVersion fields come from the firmware asset name in init. newVersionInt stays -1 when
     * no matching asset exists, so no reported version ever counts as older.
     */
    public static String newVersionFile = null;
    /**
     * The oldVersion fields describe the connected glasses: they are set from the date in a status
     * message, reset to empty and -1 on unplug, and forced to zeros by onDfuConnected.
     */
    public static String oldVersion = null;
    public static String newVersion = null;
    public static int oldVersionInt = -1;
    public static int newVersionInt = -1;
    public static boolean wakeupFlag = false;
    public static boolean mode3D = false;
    /**
     * Unsigned 32-bit value read from bytes 4 to 7 of the last available-status message, kept as a
     * long so that values above 2^31 stay positive.
     */
    private static long deviceTime;

    private static long readUint32LE(byte[] array, int index)
    {
        // The value is little-endian, so index holds the lowest byte. The masks stop Java's signed
        // bytes from sign-extending. For example, 0x01, 0x02, 0x00, 0x00 gives 513. Indexes index
        // through index+3 must exist.
        return (array[index]          & 0x000000FFL) |
            ((array[index + 1] << 8)  & 0x0000FF00L) |
            ((array[index + 2] << 16) & 0x00FF0000L) |
            (((long) array[index + 3] << 24) & 0xFF000000L);
    }

    /**
     * Each character of the message stands for one byte, because ISO-8859-1 maps chars 0 to 255
     * back to the same byte values; a character above 255 would become '?'.
     */
    public static void commandResp(String message) {
        byte[] msgBytes = message.getBytes(StandardCharsets.ISO_8859_1);
        byte[] msgParam = new byte[20];
        String oldVerCanBeRead = null;
        // Byte 8 is the status. Only status 0 carries the date, device time, flags and brightness,
        // and in that case the message must be at least 45 bytes long because byte 44 is read.
        if (msgBytes[8] == 0x00) {
            System.arraycopy(msgBytes, 24, msgParam, 0, 12);

            // The year is a 16-bit little-endian value in bytes 36 and 37, masked to give it as
            // unsigned.
            int year = (msgBytes[36] & 0xFF | (msgBytes[37] << 8)) & 0xFFFF;
            byte month = msgBytes[38];
            byte day = msgBytes[39];

            deviceTime = readUint32LE(msgBytes, 4);
            // Each flag is set to true only when its byte is exactly 1.
            wakeupFlag = msgBytes[44] == 0x01;
            mode3D = msgBytes[43] == 0x01;

            // The version is built as "20", then the year, then the month and day padded to two
            // digits. For example, year 24, month 3 and day 5 give "20240305", which handleStatus
            // parses to 20240305 and compares with the bundled firmware.
            StringBuilder sb = new StringBuilder();
            sb.append("20");
            sb.append(year);
            if (month < 10) {
                sb.append("0");
            }
            sb.append(month);
            if (day < 10) {
                sb.append("0");
            }
            sb.append(day);
            oldVerCanBeRead = sb.toString();

            // Byte 41 maps 1→0, 2→1, zero or negative→2, 3→3 and 4→4. Any value above 4 leaves
            // the brightness level as it was.
            if(msgBytes[41] == 0x01){
                brightnessLevel = 0;
            }
            else if(msgBytes[41] == 0x02){
                brightnessLevel = 1;
            }
            else if(msgBytes[41] <= 0x00){
                brightnessLevel = 2;
            }
            else if(msgBytes[41] == 0x03){
                brightnessLevel = 3;
            }
            else if(msgBytes[41] == 0x04){
                brightnessLevel = 4;
            }
        }
        // Only byte 1 equal to 200 reaches handleStatus, with byte 9 passed as the power state;
        // for any other value, only the fields decoded above change.
        if ((msgBytes[1] & 0xff) == 200) {
            handleStatus(msgBytes[8], msgBytes[9], oldVerCanBeRead);
        }
    }

    /**
     * The status byte selects the case: 0 is available, -1 (0xFF) is not available, and 0x39
     * carries a power state. oldVerCanBeRead is null unless the status was 0.
     */
    private static void handleStatus(byte status, int powerState, String oldVerCanBeRead) {
        if (status == 0x00) {    //Available
            // Only the change from disconnected runs this block, so repeated available messages
            // while connected do nothing here.
            if (!glassesConnected) {
                notifyPlug(service);

                oldVersion = oldVerCanBeRead;
                // If parsing fails, oldVersionInt keeps its previous value, which is -1 at start
                // or after an unplug.
                try {
                    oldVersionInt = Integer.parseInt(oldVersion);
                }catch (Exception exception){}

                // Example: a bundled nxtviewpro_20240101.dfu gives 20240101, and glasses reporting
                // 20231201 are older, so the upgrade notification is posted, plus the dialog for
                // the TCL flavor. An equal or newer version shows nothing.
                if (newVersionInt  > oldVersionInt) {
                    handler.post(() -> {
                        showNXTView(service);
                        if (ProductFlavorUtil.isFlavorTcl()) {
                            showUpgradeDialog(service);
                        }
                    });
                }

                if (ProductFlavorUtil.isFlavorTcl()) {
                    // The mode dialog is posted only when the device time from bytes 4 to 7 is at
                    // most 100000.
                    if (deviceTime <= 100000) {
                        handler.post(() -> showModeSelectDialog(service));
                    }
                }
            }
        } else if (status == -1) { //Not Available
            // Not-available messages are ignored while isUpgrading is true, so the connection
            // state, dialogs and listeners stay as they are.
            if (isUpgrading) {
                return;
            }
            Log.e(TAG, "Not Available");

            notifyUnplug(service);
            // An empty version and -1 make the next available message read the version again.
            oldVersion = "";
            oldVersionInt = -1;
        } else if(status == 0x39) {
            // Power state 1 writes 1 to the sleep setting and 0 writes 0; any other value is only
            // logged.
            if (powerState == 0x01) {
                if (ProductFlavorUtil.isFlavorTcl()) {
                    Settings.Secure.putInt(service.getContentResolver(), "nxtview_pro_is_sleep", 1);
                }
            } else if (powerState == 0x00) {
                if (ProductFlavorUtil.isFlavorTcl()) {
                    Settings.Secure.putInt(service.getContentResolver(), "nxtview_pro_is_sleep", 0);
                }
            }
            Log.d(TAG, "onCommandResp: " + ("glass " + "sleep status = " + powerState));
        }
    }

    /**
     * Watches the global desktop-mode setting that init registers it for. A value of 0 selects
     * phone behavior and 1 selects desktop behavior; any other value returns before the settings
     * screen is told. Any exception, such as a failed settings write, is dropped.
     */
    private static class DesktopModeObserver extends ContentObserver {

        public DesktopModeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!glassesConnected) {
                return;
            }
            try {
                int mode = Settings.Global.getInt(service.getContentResolver(), "force_desktop_mode_on_external_displays", 0);
                if (mode == 0) {
                    // phone mode
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Settings.System.putInt(service.getContentResolver(), "show_touches", 1);
                        }
                    }, 1000);

                    NXTViewModeSwitcher.cancelLauncherNotification();
                    NXTViewModeSwitcher.showPhoneNotification(service);
                } else if (mode == 1) {
                    // desktop mode
                    Settings.System.putInt(service.getContentResolver(), "show_touches", 0);

                    NXTViewModeSwitcher.cancelPhoneNotification();
                    NXTViewModeSwitcher.showLauncherNotification(service);
                } else {
                    return;
                }
                NXTViewSettingsActivity.notifyUpdateMode();
            } catch (Exception ignored) { }
        }
    }

    /**
     * Works like DesktopModeObserver, but stores the choice in the Ottawa PC-mode preference and
     * switches NXTViewModeSwitcher between mirror and PC mode instead of swapping notifications.
     */
    private static class DesktopModeObserverOttawa extends ContentObserver {

        public DesktopModeObserverOttawa(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!glassesConnected) {
                return;
            }
            try {
                int mode = Settings.Global.getInt(service.getContentResolver(), "force_desktop_mode_on_external_displays", 0);
                if (mode == 0) {
                    // phone mode
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Settings.System.putInt(service.getContentResolver(), "show_touches", 1);
                        }
                    }, 1000);


                    PreferenceUtil.setOttawaPCMode(service, false);
                    NXTViewModeSwitcher.updateMirrorMode();
                } else if (mode == 1) {
                    // desktop mode
                    Settings.System.putInt(service.getContentResolver(), "show_touches", 0);

                    PreferenceUtil.setOttawaPCMode(service, true);
                    NXTViewModeSwitcher.updatePCMode();
                } else {
                    return;
                }
                NXTViewSettingsActivity.notifyUpdateMode();
            } catch (Exception ignored) { }
        }
    }

    /**
     * 注册眼镜状态监听器
     *
     * @param listener 眼镜状态监听器
     */
    public static void addGlassListener(GlassListener listener) {

        // contains uses equals, so a listener registered twice is kept only once.
        if (!glassListeners.contains(listener)) {
            glassListeners.add(listener);
        }
    }

    /**
     * 注销眼镜状态监听器
     *
     * @param listener 眼镜状态监听器
     */
    public static void removeGlassListener(GlassListener listener) {
        // Takes the class lock that notifyUnplug holds while hideNXTView walks the list.
        synchronized (NXTViewProHelper.class) {
            glassListeners.remove(listener);
        }
    }

    /**
     * 监听眼镜状态接口
     */
    public interface GlassListener {
        void glassUnplug();
    }

    /**
     * 注册眼镜on状态监听器
     *
     * @param listener 眼镜on状态监听器
     */
    public static void setGlassPlugListener(GlassPlugListener listener) {
        glassPlugListener = listener;
    }

    /**
     * 监听眼镜状态插入
     */
    public interface GlassPlugListener {
        void glassPlug();
    }

    /**
     * Must be called before any other method. The firmware search takes the first asset in
     * firmware/ whose name starts with nxtviewpro_ and ends with .dfu, so nxtviewpro_20240101.dfu
     * gives newVersion "20240101". If the middle part is not an integer, parseInt throws after
     * newVersion is already set, and the catch logs the error and leaves newVersionInt as it was.
     */
    public static void init(ArService service) {

        NXTViewProHelper.service = service;
        // Because the handler binds to the calling thread's looper, init must run on a thread that
        // has one, such as the main thread.
        NXTViewProHelper.handler = new Handler();

        try {
            AssetManager mgr = service.getAssets();
            String[] files = mgr.list("firmware");
            if (files != null && files.length > 0) {
                for (String file : files) {
                    if (file.startsWith("nxtviewpro_") && file.endsWith(".dfu")) {
                        newVersion = file.substring("nxtviewpro_".length(), file.length() - ".dfu".length());
                        newVersionInt = Integer.parseInt(newVersion);
                        newVersionFile = file;
                        Log.e(TAG, "Latest Firmware " + newVersionFile);
                        break;
                    }
                }
            } else {
                Log.e(TAG, "Failed to find latest Firmware");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load latest Firmware version", e);
        }

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // showNXTView posts to this channel id, so the channel must exist before any notification
        // is shown.
        NotificationChannel channel = new NotificationChannel("MOLED G", "MOLED G", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        // Observers are registered only for the TCL flavor. Ottawa gets DesktopModeObserverOttawa
        // and other flavors get DesktopModeObserver, both on main-looper handlers.
        if (ProductFlavorUtil.isFlavorTcl()) {
            NXTViewAudioManager.onCreate(service);
            NXTViewModeSwitcher.onCreate(service);
            if (ProductFlavorUtil.isFlavorOttawa()) {
                desktopModeObserverOttawa = new DesktopModeObserverOttawa(new Handler(Looper.getMainLooper()));
                service.getContentResolver().registerContentObserver(Settings.Global.getUriFor("force_desktop_mode_on_external_displays"), false, desktopModeObserverOttawa);
            } else {
                desktopModeObserver = new DesktopModeObserver(new Handler(Looper.getMainLooper()));
                service.getContentResolver().registerContentObserver(Settings.Global.getUriFor("force_desktop_mode_on_external_displays"), false, desktopModeObserver);
            }
        }
    }

    /**
     * Id 0 is the notification that showNXTView posts.
     */
    public static void hideNotification() {
        if (notification != null) {
            notificationManager.cancel(0);
            notification = null;
        }
    }

    /**
     * Called from notifyUnplug under the class lock and from destroy. It cancels the notification,
     * dismisses all three dialogs, tells each unplug listener, and then clears the list.
     */
    public static void hideNXTView() {
        if (notification != null) {
            notificationManager.cancel(0);
            notification = null;
        }

        if (firmwareDialog != null && firmwareDialog.isShowing()) {
            firmwareDialog.dismiss();
        }

        if (modeDialog != null && modeDialog.isShowing()) {
            modeDialog.dismiss();
        }

        if (upgradeDialog != null && upgradeDialog.isShowing()) {
            upgradeDialog.dismiss();
        }

        for (GlassListener listener : glassListeners) {
            listener.glassUnplug();
        }
        glassListeners.clear();
    }

    /**
     * Posts a notification that opens FirmwareUpgradeActivity with upgrade set to 1. Request code
     * 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras. It needs the
     * notificationManager that init creates.
     */
    public static void showNXTView(Context ctx) {
        Intent mainIntent = new Intent(ctx, FirmwareUpgradeActivity.class);
        mainIntent.putExtra("upgrade", 1);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mainPendingIntent = PendingIntent.getActivity(ctx, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "MOLED G");
        builder.setSmallIcon(R.drawable.moled_g_small_gray);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setContentTitle(ctx.getResources().getString(R.string.notification_title));
        builder.setContentText(ctx.getResources().getString(R.string.notification_content));
        builder.setContentIntent(mainPendingIntent);
        notification = builder.build();
        notificationManager.notify(0, notification);
    }

    /**
     * The int is cast to a byte, so values above 127 wrap to negative numbers.
     */
    @Deprecated
    public static void setBrightness(Context ctx, int brightness) {
        service.setBrightness((byte)brightness);
    }

    /**
     * The mode is cast to a byte in the same way as in setBrightness.
     */
    public static void setLuminanceMode(int mode) {
        service.setLuminanceMode((byte)mode);
    }

    /**
     * A null player from MediaPlayer.create throws inside the try and is logged, and a started
     * player releases itself when playback ends.
     */
    private static void playSilence(Context ctx) {
        try {
            MediaPlayer player = MediaPlayer.create(ctx, R.raw.silence);
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "Failed to play silence", e);
        }
    }

    /**
     * Runs under the class lock, which orders it with notifyUnplug and removeGlassListener. It
     * sets glassesConnected first and calls the plug listener. For TCL it then writes the plugged
     * and awake flags, posts audio routing to HDMI and the mode notification, and sets a
     * persistent system property.
     */
    public static void notifyPlug(Context context) {
        synchronized (NXTViewProHelper.class) {
            glassesConnected = true;
            if (glassPlugListener != null) {
                glassPlugListener.glassPlug();
            }

            FirmwareUpgradeActivity.tryNotifyUpgradeFinish();
            if (ProductFlavorUtil.isFlavorTcl()) {
                // Touch indicators are turned on only outside desktop mode.
                if (!DesktopModeUtil.isDesktopMode(service)) {
                    Settings.System.putInt(context.getContentResolver(), "show_touches", 1);
                }
                Settings.Secure.putInt(context.getContentResolver(), "nxtview_pro_plugged", 1);
                Settings.Secure.putInt(context.getContentResolver(), "nxtview_pro_is_sleep", 0);

                handler.post(() -> {
                    NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_HDMI);
                });

                handler.post(() -> {
                    NXTViewModeSwitcher.tryShowNotification(context);
                });

                try {
                    // android.os.SystemProperties is reached by reflection; any exception is only
                    // logged, and the method continues.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method set = c.getDeclaredMethod("set", String.class, String.class);
                    set.setAccessible(true);
                    set.invoke(null, "persist.sys.nxtview.plugged", "1");
                } catch (Exception e) {
                    Log.e("NXTView", "", e);
                }
            }
            playSilence(context);
        }
    }

    /**
     * Under the class lock it clears glassesConnected and runs hideNXTView. For TCL it then clears
     * the flags, posts audio back to the default route, cancels the mode notifications, and sets
     * the property to 0.
     */
    public static void notifyUnplug(Context context) {
        synchronized (NXTViewProHelper.class) {
            glassesConnected = false;
            hideNXTView();
            if (ProductFlavorUtil.isFlavorTcl()) {
                Settings.System.putInt(context.getContentResolver(), "show_touches", 0);
                Settings.Secure.putInt(context.getContentResolver(), "nxtview_pro_is_sleep", 0);
                Settings.Secure.putInt(context.getContentResolver(), "nxtview_pro_plugged", 0);

                handler.post(NXTViewAudioManager::toggleDefault);
                handler.post(NXTViewModeSwitcher::cancelAll);

                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method set = c.getDeclaredMethod("set", String.class, String.class);
                    set.setAccessible(true);
                    set.invoke(null, "persist.sys.nxtview.plugged", "0");
                } catch (Exception e) {
                    Log.e("NXTView", "", e);
                }

            }
        }
    }


    /**
     * dfuConnected is cleared at once, but the dialog is dismissed later on the handler thread.
     */
    public static void hideDfuDialog() {
        dfuConnected = false;
        handler.post(() -> {
            if (upgradeDialog != null && upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
        });
    }

    /**
     * Ignored while isUpgrading is true. Setting the old version to zero makes any bundled
     * firmware version count as newer. The notification is posted for every flavor, but the
     * overlay dialog only for TCL once setup has finished.
     */
    public static void onDfuConnected() {
        if (isUpgrading) {
            return;
        }
        dfuConnected = true;
        oldVersion = "00000000";
        oldVersionInt = 0;

        handler.post(() -> {
            showNXTView(service);
        });

        if (!ProductFlavorUtil.isFlavorTcl()) {
            return;
        }

        if (!SetupWizardUtil.setupFinished(service)) {
            return;
        }

        // Dismisses any earlier upgradeDialog before creating a new one, so only one is shown. The
        // dialog has only a positive button, which opens FirmwareUpgradeActivity with upgrade set
        // to 2.
        handler.post(() -> {
            if (upgradeDialog != null && upgradeDialog.isShowing()) {
                upgradeDialog.dismiss();
            }
            upgradeDialog = new AlertDialog.Builder(service)
                    .setTitle(R.string.warning)
                    .setMessage(R.string.error_upgrade)
                    .setPositiveButton(R.string.upgrade_now,
                            (dialogInterface, i) -> {
                                Intent intent = new Intent(service, FirmwareUpgradeActivity.class);
                                intent.putExtra("upgrade", 2);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                service.startActivity(intent);
                            }
                    ).create();
            // The application-overlay window type lets a dialog built on a service context be
            // shown, which requires the overlay permission.
            upgradeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            upgradeDialog.show();
        });
    }

    /**
     * Posted to the handler by handleStatus, and does nothing until setup has finished. Pressing
     * the later button closes the dialog and does nothing else.
     */
    private static void showUpgradeDialog(Context context) {
        if (!SetupWizardUtil.setupFinished(service)) {
            return;
        }

        firmwareDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.title_upgrade)
                .setMessage(R.string.upgrade_content)
                .setPositiveButton(R.string.upgrade_now,
                        (dialogInterface, i) -> {
                            Intent intent = new Intent(context, FirmwareUpgradeActivity.class);
                            intent.putExtra("upgrade", 2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                )
                .setNegativeButton(R.string.later, (dialogInterface, i) -> {})
                .create();
        firmwareDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        firmwareDialog.show();
    }

    /**
     * Runs on the handler. On first run it turns desktop mode on. Whenever desktop mode is on, it
     * sets the mode again and launches the touchpad, even when the don't-show-again preference
     * then skips the dialog.
     */
    private static void showModeSelectDialog(Context context) {
        if (!SetupWizardUtil.setupFinished(service)) {
            return;
        }

        if (PreferenceUtil.isFirstRun(context)) {
            PreferenceUtil.setFirstRun(context, false);
            DesktopModeUtil.setDesktopMode(context, true);
        }

        if (DesktopModeUtil.isDesktopMode(context)) {
            DesktopModeUtil.setDesktopMode(context, true);
            DesktopModeUtil.launchTouchpad(context);
        }

        if (PreferenceUtil.isDontShowAgain(context)) {
            return;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_mode_select, null);
        RadioButton launcherRadio = view.findViewById(R.id.launcher_radio);
        RadioButton phoneRadio = view.findViewById(R.id.phone_radio);
        View launcherPanel = view.findViewById(R.id.launcher_panel);
        View phonePanel = view.findViewById(R.id.phone_panel);
        ImageView glassesImage = view.findViewById(R.id.glasses_image);
        // Raises the image above its sibling views.
        glassesImage.setZ(100);
        View confirmButton = view.findViewById(R.id.confirm_button);
        CheckBox notShowAgainBox = view.findViewById(R.id.not_show_again_box);

        // The initial radio choice and image follow the current desktop mode.
        if (DesktopModeUtil.isDesktopMode(service)) {
            launcherRadio.setChecked(true);
            glassesImage.setImageResource(R.drawable.logo_desktop_mode);
        } else {
            phoneRadio.setChecked(true);
            glassesImage.setImageResource(R.drawable.logo_phone_mode);
        }

        // These listeners keep the two radio buttons exclusive, and tapping either panel checks
        // its button.
        launcherRadio.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                phoneRadio.setChecked(false);
                glassesImage.setImageResource(R.drawable.logo_desktop_mode);
            }
        });
        phoneRadio.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) {
                launcherRadio.setChecked(false);
                glassesImage.setImageResource(R.drawable.logo_phone_mode);
            }
        });

        launcherPanel.setOnClickListener((v) -> {
            launcherRadio.setChecked(true);
            phoneRadio.setChecked(false);
        });

        phonePanel.setOnClickListener((v) -> {
            phoneRadio.setChecked(true);
            launcherRadio.setChecked(false);
        });

        // Don't-show-again is saved only when the box is checked and is never cleared here. The
        // phone choice turns desktop mode off and sends the guide broadcast; the launcher choice
        // also dismisses the firmware dialog before turning desktop mode on.
        confirmButton.setOnClickListener((v) -> {
            if (notShowAgainBox.isChecked()) {
                PreferenceUtil.setDontShowAgain(context, true);
            }
            if (phoneRadio.isChecked()) {
                DesktopModeUtil.setDesktopMode(service, false);
                DesktopModeUtil.trySendApkGuideBroadcast(service);
            } else {
                if (firmwareDialog != null && firmwareDialog.isShowing()) {
                    firmwareDialog.dismiss();
                }
                DesktopModeUtil.setDesktopMode(service, true);
                DesktopModeUtil.launchTouchpad(context);
            }
            if (modeDialog != null) {
                modeDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        modeDialog = builder.create();
        modeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        // The transparent window background leaves only the inflated layout visible.
        modeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        modeDialog.show();
    }

    /**
     * hideNXTView notifies the listeners and empties the list. For TCL, the method then
     * unregisters whichever observer init registered, chosen by the same flavor checks.
     */
    public static void destroy() {
        hideNXTView();
        if (ProductFlavorUtil.isFlavorTcl()) {
            NXTViewAudioManager.onDestroy(service);
            NXTViewModeSwitcher.onDestroy(service);
            if (ProductFlavorUtil.isFlavorOttawa()) {
                service.getContentResolver().unregisterContentObserver(desktopModeObserverOttawa);
            } else {
                service.getContentResolver().unregisterContentObserver(desktopModeObserver);
            }
        }
    }

    /**
     * Reads the mCurPCMode extra and does nothing while the glasses are not connected.
     * DESKTOP_MODE switches to PC mode and hides touches at once; any other or missing value
     * switches to mirror mode and shows touches one second later.
     */
    private static BroadcastReceiver pcModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!glassesConnected) {
                return;
            }
            if ("DESKTOP_MODE".equals(intent.getStringExtra("mCurPCMode"))) {
                Settings.System.putInt(service.getContentResolver(), "show_touches", 0);
                NXTViewModeSwitcher.updatePCMode();
            } else {
                handler.postDelayed(() -> Settings.System.putInt(service.getContentResolver(), "show_touches", 1), 1000);
                NXTViewModeSwitcher.updateMirrorMode();
            }
        }
    };

    /**
     * Passes the call straight to the service, so init must have run.
     */
    public static void sendUsbCommand(byte funcSet, byte cmd) {
        service.sendUsbCommand(funcSet, cmd);
    }
}
