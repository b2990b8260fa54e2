/*
 * Reads and writes four boolean flags in the private shared-preferences file "nxtview_settings",
 * each through a getter and setter pair. Setters use apply, so the write reaches disk
 * asynchronously while later reads in the same process see the new value at once. first_run and
 * first_mirror_mode default to true when unset, and ottawa_pc_mode and dont_show_again default to
 * false.
 */
package com.ralsadex.ar.arservice;

import android.content.Context;

public class PreferenceUtil {

    public static boolean isOttawaPCMode(Context context) {
        return context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).getBoolean("ottawa_pc_mode", false);
    }

    public static void setOttawaPCMode(Context context, boolean mode) {
        context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).edit().putBoolean("ottawa_pc_mode", mode).apply();
    }

    /**
     * Stays true until setFirstRun(false) is called, which showModeSelectDialog does after turning
     * desktop mode on during the first run.
     */
    public static boolean isFirstRun(Context context) {
        return context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).getBoolean("first_run", true);
    }

    public static void setFirstRun(Context context, boolean state) {
        context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).edit().putBoolean("first_run", state).apply();
    }

    public static boolean isFirstMirrorMode(Context context) {
        return context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).getBoolean("first_mirror_mode", true);
    }

    public static void setFirstMirrorMode(Context context, boolean state) {
        context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).edit().putBoolean("first_mirror_mode", state).apply();
    }

    public static boolean isDontShowAgain(Context context) {
        return context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).getBoolean("dont_show_again", false);
    }

    public static void setDontShowAgain(Context context, boolean state) {
        context.getSharedPreferences("nxtview_settings", Context.MODE_PRIVATE).edit().putBoolean("dont_show_again", state).apply();
    }

}
