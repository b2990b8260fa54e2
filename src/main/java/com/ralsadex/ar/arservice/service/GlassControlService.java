/*
 * Serves display luminance to clients over a Messenger. A get request replies with
 * NXTViewProHelper.brightnessLevel and remembers the reply messenger. A set request clamps the
 * level to 0–4, maps it to a luminance mode and applies it to the device. notifyUpdateLuminance
 * uses the static instance set in onBind, together with that remembered messenger, to push the
 * level to the client unasked. It does nothing until a client has bound and sent a get request.
 */
package com.ralsadex.ar.arservice.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.ralsadex.ar.arservice.NXTViewProHelper;
import com.ralsadex.ar.arservice.activity.NXTViewSettingsActivity;

public class GlassControlService extends Service {
    private static final String logTag = GlassControlService.class.getSimpleName();
    public static final int MSG_GET_LUMINANCE = 0;
    public static final int MSG_SET_LUMINANCE = 1;
    /**
     * Set in onBind and cleared in onDestroy; notifyUpdateLuminance reaches the service only
     * through this.
     */
    private static GlassControlService instance;
    private Messenger clientMessenger;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply copies the request's what and args, so a get reply carries
            // MSG_GET_LUMINANCE with arg1 replaced.
            Message repMsg = Message.obtain(msg);
            switch (msg.what) {
                case MSG_GET_LUMINANCE: {
                    try {
                        Log.e(logTag, "MSG_GET_LUMINANCE");
                        repMsg.arg1 = NXTViewProHelper.brightnessLevel;
                        msg.replyTo.send(repMsg);
                        clientMessenger = msg.replyTo;
                    } catch (Exception e) {
                        Log.e(logTag, "", e);
                    }
                    break;
                }
                case MSG_SET_LUMINANCE: {
                    try {
                        int level = msg.arg1;
                        // The level is compared before clamping, so asking for 7 when the level is
                        // already 4 still goes on and reapplies 4.
                        if (level == NXTViewProHelper.brightnessLevel) {
                            return;
                        }
                        Log.e(logTag, "MSG_SET_LUMINANCE " + level);
                        if (level < 0) {
                            level = 0;
                        }
                        if (level > 4) {
                            level = 4;
                        }
                        NXTViewProHelper.brightnessLevel = level;
                        // Level indexes the mode table; for example, level 2 selects mode 0 and
                        // level 0 selects mode 1.
                        int[] LUMINANCE_MODE = new int[] {1, 2, 0, 3, 4};
                        NXTViewProHelper.setLuminanceMode(LUMINANCE_MODE[level]);
                        NXTViewSettingsActivity.notifyUpdateLuminance();
                        NXTViewProHelper.sendUsbCommand((byte) 31, (byte) 0);

                    } catch (Exception e) {
                        Log.e(logTag, "", e);
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };
    private Messenger messenger = new Messenger(handler);

    public static void notifyUpdateLuminance() {
        if (instance != null && instance.clientMessenger != null) {
            try {
                // Built as a get reply with the level in arg1, so the client handles it like an
                // answer to its own request.
                Message msg = Message.obtain(null, MSG_GET_LUMINANCE, NXTViewProHelper.brightnessLevel, 0);
                instance.clientMessenger.send(msg);
            } catch (RemoteException ignore) {}
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        instance = this;
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
