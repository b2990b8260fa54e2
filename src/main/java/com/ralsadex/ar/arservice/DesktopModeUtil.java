/*
 * Reads and switches desktop mode for external displays, taking one of two paths by product
 * flavor. On the Ottawa flavor the mode is read from a stored preference, and switching it also
 * goes through TctMultiScreenShareManager and the global setting
 * force_desktop_mode_on_external_displays. Other flavors use only that global setting. The class
 * also launches a touchpad activity on the default display and sends a mirror-mode broadcast at
 * most once, guarded by a preference flag.
 */
package com.ralsadex.ar.arservice;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import tct.tctMultiScreenShare.TctMultiScreenShareManager;

public class DesktopModeUtil {
    private static final String TAG = DesktopModeUtil.class.getSimpleName();
    /**
     * On Ottawa the stored preference decides and the global setting is ignored. Elsewhere the
     * mode is on only when the setting equals 1, and a missing setting reads as 0, which means
     * off.
     */
    public static boolean isDesktopMode(Context context) {
        if (ProductFlavorUtil.isFlavorOttawa()) {
            return PreferenceUtil.isOttawaPCMode(context);
        } else {
            return Settings.Global.getInt(context.getContentResolver(), "force_desktop_mode_on_external_displays", 0) == 1;
        }
    }

    /**
     * Any failure to start either activity, such as no matching activity, is caught and only
     * logged, so callers get no signal.
     */
    public static void launchTouchpad(Context context) {
        boolean isFlavorOttawa = ProductFlavorUtil.isFlavorOttawa();
        try {
            if (isFlavorOttawa) {
                Intent intent = new Intent("com.gcs.tvtouchpad.LaunchTouchPad");
                intent.putExtra("_newConnect", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                context.startActivity(intent, options.toBundle());
            } else {
                String packageName   = "com.ralsadex.screencast";

                Intent intent = new Intent("com.ralsadex.screencast.TOUCHPAD");
                intent.setPackage(packageName);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityOptions options = ActivityOptions.makeBasic();
                options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                // It starts from the application context, which works outside an activity because
                // FLAG_ACTIVITY_NEW_TASK was added above.
                context.getApplicationContext().startActivity(intent, options.toBundle());
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    public static void setDesktopMode(Context context, boolean enabled) {
        Log.d(TAG, "setDesktopMode in MOLED G" + enabled);
        // The Ottawa path updates the manager, then the preference, then the global setting.
        // isDesktopMode reads back the preference written here, not the setting.
        if (ProductFlavorUtil.isFlavorOttawa()) {
            if (!enabled) {
                TctMultiScreenShareManager.getInstance().toggleTVDesktopMode(false);
                PreferenceUtil.setOttawaPCMode(context, false);
                Settings.Global.putInt(context.getContentResolver(), "force_desktop_mode_on_external_displays", 0);
            } else {
                TctMultiScreenShareManager.getInstance().toggleTVDesktopMode(true);
                PreferenceUtil.setOttawaPCMode(context, true);
                Settings.Global.putInt(context.getContentResolver(), "force_desktop_mode_on_external_displays", 1);
            }
        } else {
            if (!enabled) {
                Settings.Global.putInt(context.getContentResolver(), "force_desktop_mode_on_external_displays", 0);
            } else {
                Settings.Global.putInt(context.getContentResolver(), "force_desktop_mode_on_external_displays", 1);
            }
        }
        Log.d(TAG, "Current mode is desktopMode " + isDesktopMode(context));
    }

    /**
     * The flag is cleared before sending, so once it is false later calls do nothing and the
     * broadcast goes out at most once.
     */
    public static void trySendApkGuideBroadcast(Context context) {
        if (PreferenceUtil.isFirstMirrorMode(context)) {
            PreferenceUtil.setFirstMirrorMode(context, false);
            Log.d(TAG, "Send ApkGuide Broadcast");
            context.sendBroadcast(new Intent("com.ralsadex.ar.arservice.mirror_mode"));
        }
    }
}
