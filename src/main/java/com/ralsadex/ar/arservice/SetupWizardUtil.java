/*
 * Reports whether device setup is complete by reading the secure setting user_setup_complete: true
 * when it equals 1, and false when it is 0 or unset. If the read throws, finished keeps its
 * starting value of true.
 */
package com.ralsadex.ar.arservice;

import android.content.Context;
import android.provider.Settings;

public class SetupWizardUtil {

    public static boolean setupFinished(Context context) {
        boolean finished = true;
        try {
            finished = Settings.Secure.getInt(context.getContentResolver(), "user_setup_complete", 0) == 1;
        } catch (Exception ignored) { }
        return finished;
    }
}
