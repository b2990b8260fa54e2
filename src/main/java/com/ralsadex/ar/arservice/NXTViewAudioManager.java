/*
 * Keeps media audio output in step with the global setting nxtview_pro_audio_output, which is the
 * hub for route changes. The device-state receiver and callers only write a route code into that
 * setting. The content observer reacts by forcing the matching AudioSystem config through
 * reflection and then tells the listener, which reads the value back from the setting. onCreate
 * must run first: it stores the shared static context, resolves the reflected methods, seeds the
 * setting and registers the receiver and observer. onDestroy unregisters them.
 */
package com.ralsadex.ar.arservice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

public class NXTViewAudioManager {
    /**
     * ROUTE_PHONE has no initializer, so it is 0. These codes are what the setting stores, and -1
     * means no known route.
     */
    public static int ROUTE_PHONE;
    public static int ROUTE_HDMI  = 1;
    public static int ROUTE_HEADSET = 2;
    public static int ROUTE_BT      = 3;

    private static final String TAG = NXTViewAudioManager.class.getSimpleName();
    /**
     * Set only by onCreate, and every method that reads or writes the setting goes through it, so
     * onCreate must have run first.
     */
    private static Context context;
    /**
     * These hold the reflected AudioSystem setForceUse and getForceUse. They stay null if the
     * lookup fails, and each later invoke then throws inside a try and is only logged.
     */
    private static Method forceUseMethod;
    private static Method getForceUseMethod;

    private static RouteChangeListener routeChangeListener;
    private static AudioOutputObserver audioOutputObserver;

    /**
     * These hold the last known wired headset and Bluetooth states. The receiver updates both, and
     * onCreate can set bluetoothA2DP. They are read when choosing a fallback or a default route.
     */
    public static boolean headset = false;
    public static boolean bluetoothA2DP = false;

    /**
     * Force media audio to a specific output endpoint.
     * @param route Force-use config value passed to AudioSystem.setForceUse.
     */
    private static void forceRoute(int route) {
        // Any failure, including a null method after failed reflection, is caught and only logged,
        // so callers cannot tell whether the route was applied.
        try {
            // usage 1: media
            forceUseMethod.invoke(null, 1, route);
        } catch (Exception e) {
            Log.e("NXTView", "", e);
        }
    }

    static void restoreDefaultRoute() {
        chooseDefaultRoute();
    }

    private static void updateRoute(int route) {
        // Only logs the argument; the listener gets the value stored in the setting, not this
        // route.
        Log.e(TAG, "updateRoute " + route);
        notifyListener();
    }

    static void routeToHdmi() {
        setHdmiRoute();
    }

    static void routeToHeadset() {
        setHeadsetRoute();
    }

    static void routeToBluetooth() {
        setBluetoothRoute();
    }

    private static void syncAudioOutput() {
        try {
            // Maps the media force-use value to a route code: 1 to ROUTE_PHONE (0), 2 to
            // ROUTE_HEADSET, 5 to ROUTE_HDMI and 4 to ROUTE_BT. Any other value stores -1. For
            // example, a force-use value of 5 writes 1.
            int route = -1;
            int value = (Integer) getForceUseMethod.invoke(null, 1);
            if (value == 1) {
                route = ROUTE_PHONE;
            } else if (value == 2) {
                route = ROUTE_HEADSET;
            } else if (value == 5) {
                route = ROUTE_HDMI;
            } else if (value == 4) {
                route = ROUTE_BT;
            }
            Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_audio_output", route);
            notifyListener();
        } catch (Exception e) {
            Log.e("NXTView", "", e);
        }
    }

    private static void setBluetoothRoute() {
        forceRoute(4);
        updateRoute(NXTViewAudioManager.ROUTE_BT);
    }

    /**
     * Returns the stored route code, or -1 if the setting was never written.
     */
    public static int getAudioOutput() {
        return Settings.Global.getInt(context.getContentResolver(), "nxtview_pro_audio_output", -1);
    }

    private static void setHdmiRoute() {
        forceRoute(5);
        updateRoute(NXTViewAudioManager.ROUTE_HDMI);
    }

    private static void setHeadsetRoute() {
        forceRoute(2);
        updateRoute(NXTViewAudioManager.ROUTE_HEADSET);
    }

    /**
     * Runs when the setting holds ROUTE_PHONE. On Ottawa it prefers Bluetooth, then the headset,
     * then config 1, while other flavors always force config 1. The Bluetooth and headset branches
     * call updateRoute themselves, so notifyListener runs twice there.
     */
    private static void chooseDefaultRoute() {
        int defaultRoute = -1;
        if (ProductFlavorUtil.isFlavorOttawa()) { // For OTTAWA, the default route should be BT, when it connects to BT.
            if (bluetoothA2DP) {
                setBluetoothRoute();
                defaultRoute = NXTViewAudioManager.ROUTE_BT;
            } else if (headset) {
                setHeadsetRoute();
                defaultRoute = NXTViewAudioManager.ROUTE_HEADSET;
            } else {
                forceRoute(1);
                defaultRoute = NXTViewAudioManager.ROUTE_PHONE;
            }
        } else {
            forceRoute(1);
            defaultRoute = NXTViewAudioManager.ROUTE_PHONE;
        }
        updateRoute(defaultRoute);
    }

    public static void notifyListener() {
        // The route comes from the setting rather than a parameter; with no listener set, nothing
        // happens beyond the read.
        int route = Settings.Global.getInt(context.getContentResolver(), "nxtview_pro_audio_output", -1);
        if (NXTViewAudioManager.routeChangeListener != null) {
            NXTViewAudioManager.routeChangeListener.onRouteChange(route);
        }
    }

    @SuppressLint({"DiscouragedPrivateApi", "SoonBlockedPrivateApi"})
    public static void onCreate(Context context) {
        NXTViewAudioManager.context = context;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        try {
            Class<?> audioSystemClass = Class.forName("android.media.AudioSystem");
            NXTViewAudioManager.forceUseMethod = audioSystemClass.getDeclaredMethod("setForceUse", int.class, int.class);
            NXTViewAudioManager.forceUseMethod.setAccessible(true);

            NXTViewAudioManager.getForceUseMethod  = audioSystemClass.getDeclaredMethod("getForceUse", int.class);
            NXTViewAudioManager.getForceUseMethod.setAccessible(true);
        } catch (Exception e) {
            Log.e("NXTView", "", e);
        }
        syncAudioOutput();

        // Check bluetooth A2DP status
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A connected headset profile or a connected A2DP profile counts as Bluetooth audio. The
        // observer is registered only below, so this write and the sync above do not by themselves
        // force a route at startup.
        if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED
                || bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
            bluetoothA2DP = true;
            Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_bt_headset", 1);
            setAudioOutput(ROUTE_BT);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(deviceStateReceiver, filter);

        audioOutputObserver = new AudioOutputObserver(new Handler(Looper.getMainLooper()));
        // The observer runs on the main looper, and notifyForDescendants is false, so only this
        // exact setting is watched.
        context.getContentResolver().registerContentObserver(Settings.Global.getUriFor("nxtview_pro_audio_output"), false, audioOutputObserver);
    }

    /**
     * Clears the two headset flags in the settings but leaves the static headset and bluetoothA2DP
     * fields and the stored route as they are.
     */
    public static void onDestroy(Context context) {
        context.unregisterReceiver(deviceStateReceiver);
        context.getContentResolver().unregisterContentObserver(audioOutputObserver);
        Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_headset", 0);
        Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_bt_headset", 0);
    }

    private static BroadcastReceiver deviceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int route = -1;
            // Bluetooth events recheck both profiles instead of reading intent extras. On
            // disconnect the fallback is the headset if one is plugged in, else HDMI.
            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action) ||
                    BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
                        bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED) {
                    Log.e("NXTView", "Bluetooth A2DP Device On");
                    NXTViewAudioManager.bluetoothA2DP = true;
                    Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_bt_headset", 1);
                    route = ROUTE_BT;
                } else {
                    Log.e("NXTView", "Bluetooth A2DP Device Off");
                    NXTViewAudioManager.bluetoothA2DP = false;
                    Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_bt_headset", 0);
                    if (!NXTViewAudioManager.headset) {
                        route = ROUTE_HDMI;
                    } else {
                        route = ROUTE_HEADSET;
                    }
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // A missing state extra counts as 0, which means unplugged. Unplugging falls back
                // to Bluetooth if it is connected, else HDMI, while plugging in always picks the
                // headset.
                if (intent.getIntExtra("state", 0) == 0) {
                    Log.e("NXTView", "Headset Device Off");
                    NXTViewAudioManager.headset = false;
                    Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_headset", 0);
                    if (bluetoothA2DP) {
                        route = ROUTE_BT;
                    } else {
                        route = ROUTE_HDMI;
                    }
                } else {
                    Log.e("NXTView", "Headset Device On");
                    NXTViewAudioManager.headset = true;
                    Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_headset", 1);
                    route = ROUTE_HEADSET;
                }
            } else {
                // Unrelated actions return here so the setting is not overwritten with -1.
                return;
            }
            // Only writes the setting, and the observer then applies the route. The receiver never
            // picks ROUTE_PHONE.
            setAudioOutput(route);
        }
    };

    public static void setAudioOutput(int route) {
        Settings.Global.putInt(context.getContentResolver(), "nxtview_pro_audio_output", route);
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null stops notifications.
     */
    public static void setRouteChangeListener(RouteChangeListener listener) {
        routeChangeListener = listener;
    }

    public static interface RouteChangeListener {
        public void onRouteChange(int route);
    }

    /**
     * Forces config 0 for media; unlike the route methods, it neither writes the setting nor
     * notifies the listener.
     */
    public static void toggleDefault() {
        forceRoute(0);
    }

    private static class AudioOutputObserver extends ContentObserver {

        public AudioOutputObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // A value of -1 or any unknown code matches no branch, so no route is forced, but the
            // Ottawa audio update below still runs.
            int route = Settings.Global.getInt(context.getContentResolver(), "nxtview_pro_audio_output", -1);
            if (route == NXTViewAudioManager.ROUTE_PHONE) {
                restoreDefaultRoute();
            } else if (route == NXTViewAudioManager.ROUTE_HDMI) {
                routeToHdmi();
            } else if (route == NXTViewAudioManager.ROUTE_HEADSET) {
                routeToHeadset();
            } else if (route == NXTViewAudioManager.ROUTE_BT) {
                routeToBluetooth();
            }
            if (ProductFlavorUtil.isFlavorOttawa()) {
                NXTViewModeSwitcher.updateAudio(context);
            }
        }
    }
}
