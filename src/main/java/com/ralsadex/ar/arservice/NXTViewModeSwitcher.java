/*
 * Shows an ongoing notification on the "Smart Glasses" channel for switching the glasses between
 * desktop (PC/launcher) mode and phone (mirror) mode, and handles taps on its buttons with a
 * broadcast receiver. ProductFlavorUtil.isFlavorOttawa() picks the variant: Ottawa uses one
 * combined notification with id 200 and ottawaButtonReceiver, while other flavors use a phone
 * notification (100) or a launcher notification (101) and modeSwitchReceiver. onCreate must run
 * before any show, cancel or update call, because it sets the shared static notificationManager
 * and registers the receiver that onDestroy unregisters. Button taps arrive as broadcasts with an
 * int "action" extra that the receivers turn into DesktopModeUtil or NXTViewAudioManager calls.
 */
package com.ralsadex.ar.arservice;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.ralsadex.ar.arservice.activity.NXTViewSettingsActivity;

public class NXTViewModeSwitcher {
    /**
     * Assigned only in onCreate; every other static method dereferences it, so it stays null and
     * those calls throw until onCreate has run.
     */
    private static NotificationManager notificationManager;
    private static Notification phoneNotification;
    private static Notification launcherNotification;
    /**
     * The last Ottawa notification built; the update methods re-post it under id 200 after editing
     * ottawaRemoteViews, which is its content view.
     */
    private static Notification ottawaNotification;
    /**
     * Non-null only from showOttawaNotification until a cancel, so the update methods do nothing
     * when no Ottawa notification is showing, and in every non-Ottawa flavor.
     */
    private static RemoteViews ottawaRemoteViews;
    /**
     * Receiver for non-Ottawa notification buttons: action 1 (desktop button of the phone
     * notification) turns desktop mode on and opens the touchpad, action 2 (phone-mode button of
     * the launcher notification) turns it off, and a missing extra reads as 0 and does nothing.
     */
    private static BroadcastReceiver modeSwitchReceiver =  new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent){
            // A tap on a notification left over after the glasses disconnect removes the
            // notifications instead of switching modes.
            if(!NXTViewProHelper.glassesConnected){
                cancelAll();
                return;
            }
            int action = intent.getIntExtra("action", 0);
            if (action == 1) {
                DesktopModeUtil.setDesktopMode(context, true);
                DesktopModeUtil.launchTouchpad(context);
                return;
            }
            if(action == 2){
                DesktopModeUtil.setDesktopMode(context, false);
            }
        }
    };
    /**
     * Receiver for the Ottawa buttons: action 0 opens settings, 1 and 2 switch desktop mode on or
     * off like modeSwitchReceiver, and 3 toggles the audio route.
     */
    private static BroadcastReceiver ottawaButtonReceiver =  new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!NXTViewProHelper.glassesConnected) {
                cancelAll();
                return;
            }
            int action = intent.getIntExtra("action", 0);
            if (action == 0) {
                Intent openGlasses = new Intent(context, NXTViewSettingsActivity.class);
                // The receiver's context is not an activity, so the settings activity has to be
                // started in a new task.
                openGlasses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ActivityOptions activityOptions = ActivityOptions.makeBasic();
                // Settings open on the default display rather than on another display.
                activityOptions.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
                context.startActivity(openGlasses, activityOptions.toBundle());
                return;
            } else if(action == 1){
                DesktopModeUtil.setDesktopMode(context, true);
                DesktopModeUtil.launchTouchpad(context);
                return;
            }else if(action == 2){
                DesktopModeUtil.setDesktopMode(context, false);
                return;
            }else if(action == 3) {
                // Toggle the audio route between the glasses and the phone
                int audio = NXTViewAudioManager.getAudioOutput();
                // HDMI becomes phone and phone becomes HDMI; any other route value is left
                // unchanged.
                if (audio == NXTViewAudioManager.ROUTE_HDMI) {
                    NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_PHONE);
                    return;
                }
                if (audio == NXTViewAudioManager.ROUTE_PHONE) {
                    NXTViewAudioManager.setAudioOutput(NXTViewAudioManager.ROUTE_HDMI);
                }
            }
        }
    };

    /**
     * Both actions are sent with setPackage set to this app and received by receivers registered
     * as not exported.
     */
    public static final String ACTION_MODE_SWITCH = "com.ralsadex.ar.service.mode_switch";
    public static final String ACTION_OTTAWA_BUTTON_CLICK = "com.ralsadex.ar.service.ottawa_button_click";

    /**
     * In the Ottawa flavor both calls cancel the same id 200 and clear ottawaRemoteViews.
     */
    public static void cancelAll() {
        cancelPhoneNotification();
        cancelLauncherNotification();
    }


    public static void cancelLauncherNotification() {
        if(ProductFlavorUtil.isFlavorOttawa()){
            notificationManager.cancel(200);
            // Dropping the views makes updateAudio, updateMirrorMode and updatePCMode no-ops until
            // the notification is shown again.
            ottawaRemoteViews = null;
        }else {
            notificationManager.cancel(101);
        }
    }

    public static void cancelPhoneNotification() {
        if(ProductFlavorUtil.isFlavorOttawa()){
            notificationManager.cancel(200);
            ottawaRemoteViews = null;
        }else {
            notificationManager.cancel(100);
        }
    }

    public static void onCreate(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "Smart Glasses" must match the id every builder below passes.
        NotificationChannel channel = new NotificationChannel("Smart Glasses", "Smart Glasses",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);

        // Only the receiver for the current flavor is registered, and onDestroy unregisters the
        // same one by checking the flavor again.
        if(ProductFlavorUtil.isFlavorOttawa()) {
            IntentFilter intentFilter = new IntentFilter(ACTION_OTTAWA_BUTTON_CLICK);
            context.registerReceiver(ottawaButtonReceiver, intentFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }else {
            IntentFilter modeSwitchFilter = new IntentFilter(ACTION_MODE_SWITCH);
            context.registerReceiver(modeSwitchReceiver, modeSwitchFilter,
                    Context.RECEIVER_NOT_EXPORTED);
        }
    }

    public static void onDestroy(Context context) {
        // Notifications are removed before the receiver goes away, so no visible button is left
        // with nothing to handle its broadcast.
        cancelAll();
        if(ProductFlavorUtil.isFlavorOttawa()){
            context.unregisterReceiver(ottawaButtonReceiver);
        }else {
            context.unregisterReceiver(modeSwitchReceiver);
        }
    }

    /**
     * Rebuilds the Ottawa views from their layout, so their icons and colours start at the layout
     * defaults and callers then mark the active mode.
     */
    private static void showOttawaNotification(Context context){
        Intent settingIntent = new Intent(context, NXTViewSettingsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing settings activity forward instead of
        // stacking a new one.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent settingPending = PendingIntent.getActivity(context, 200,
                settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pcIntent = new Intent(ACTION_OTTAWA_BUTTON_CLICK);
        pcIntent.setPackage(context.getPackageName());
        pcIntent.putExtra("action", 1);
        // The three button intents differ only in their extra, and extras do not make
        // PendingIntents distinct, so each needs its own request code (201, 202, 203); with one
        // shared code FLAG_UPDATE_CURRENT would give every button the last action written.
        PendingIntent pcPending = PendingIntent.getBroadcast(context, 201,
                pcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mirrorIntent = new Intent(ACTION_OTTAWA_BUTTON_CLICK);
        mirrorIntent.setPackage(context.getPackageName());
        mirrorIntent.putExtra("action", 2);
        PendingIntent mirrorPending = PendingIntent.getBroadcast(context, 202,
                mirrorIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent audioIntent = new Intent(ACTION_OTTAWA_BUTTON_CLICK);
        audioIntent.setPackage(context.getPackageName());
        audioIntent.putExtra("action", 3);
        PendingIntent audioPending = PendingIntent.getBroadcast(context, 203,
                audioIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ottawaRemoteViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_switcher_ottawa);
        // The whole container opens settings directly as an activity, so the receiver's action 0
        // branch is not reached from these views.
        ottawaRemoteViews.setOnClickPendingIntent(R.id.container, settingPending);
        ottawaRemoteViews.setOnClickPendingIntent(R.id.pc_mode_view, pcPending);

        ottawaRemoteViews.setOnClickPendingIntent(R.id.mirror_mode_view, mirrorPending);
        ottawaRemoteViews.setOnClickPendingIntent(R.id.volume_button, audioPending);

        // Compat notification builder on the "Smart Glasses" channel
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Smart Glasses");
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setSmallIcon(R.drawable.moled_g_small);
        notificationBuilder.setContent(ottawaRemoteViews);

        ottawaNotification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification through "clear all", and setAutoCancel(false) keeps
        // it after a tap.
        ottawaNotification.flags |= Notification.FLAG_NO_CLEAR;
        notificationManager.notify(200, ottawaNotification);
    }

    /**
     * In the Ottawa flavor this highlights the PC button after the rebuild; otherwise it posts
     * notification 101, whose buttons switch back to phone mode, open the touchpad or open
     * settings.
     */
    public static void showLauncherNotification(Context context) {
        if(ProductFlavorUtil.isFlavorOttawa()){
            showOttawaNotification(context);
            if(ottawaRemoteViews != null) {
                ottawaRemoteViews.setImageViewResource(R.id.pc_mode_image, R.drawable.ic_desktop_on);
                ottawaRemoteViews.setTextColor(R.id.pc_mode_text, 0xFF4C71BF);
                // Changing RemoteViews after notify does not change the posted notification, so it
                // is posted again under the same id.
                notificationManager.notify(200, ottawaNotification);
            }
        }else {
            Intent intent = new Intent(ACTION_MODE_SWITCH);
            intent.setPackage(context.getPackageName());
            intent.putExtra("action", 2);
            PendingIntent phonePending = PendingIntent.getBroadcast(context, 102,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The touchpad is an activity in the separate com.ralsadex.screencast package, started
            // through an explicit action and package.
            Intent touchpadIntent = new Intent("com.ralsadex.screencast.TOUCHPAD");
            touchpadIntent.setPackage("com.ralsadex.screencast");
            touchpadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent mousePending = PendingIntent.getActivity(context, 103,
                    touchpadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent settingIntent = new Intent(context, NXTViewSettingsActivity.class);
            // Request code 100 is shared with the phone notification's settings intent; both
            // intents are identical, so they resolve to the same PendingIntent.
            PendingIntent settingPending = PendingIntent.getActivity(context, 100,
                    settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_launcher_mode);
            remoteViews.setOnClickPendingIntent(R.id.phone_mode, phonePending);
            remoteViews.setOnClickPendingIntent(R.id.mouse, mousePending);
            remoteViews.setOnClickPendingIntent(R.id.container, settingPending);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Smart Glasses");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(R.drawable.moled_g_small);
            notificationBuilder.setContent(remoteViews);

            launcherNotification = notificationBuilder.build();
            launcherNotification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(101, launcherNotification);
        }
    }

    /**
     * In the Ottawa flavor this highlights the mirror button after the rebuild; otherwise it posts
     * notification 100, whose desktop button sends action 1 to modeSwitchReceiver.
     */
    public static void showPhoneNotification(Context context) {
        if(ProductFlavorUtil.isFlavorOttawa()){
            showOttawaNotification(context);
            if(ottawaRemoteViews != null) {
                ottawaRemoteViews.setImageViewResource(R.id.mirror_mode_image, R.drawable.ic_mirror_on);
                ottawaRemoteViews.setTextColor(R.id.mirror_mode_text, 0xFF4C71BF);
                notificationManager.notify(200, ottawaNotification);
            }
        }else {
            Intent intent = new Intent(ACTION_MODE_SWITCH);
            intent.setPackage(context.getPackageName());
            intent.putExtra("action", 1);
            PendingIntent launcherPending = PendingIntent.getBroadcast(context, 101,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent settingIntent = new Intent(context, NXTViewSettingsActivity.class);
            PendingIntent settingPending = PendingIntent.getActivity(context, 100,
                    settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.notification_phone_mode);
            remoteViews.setOnClickPendingIntent(R.id.desktop_mode, launcherPending);
            remoteViews.setOnClickPendingIntent(R.id.container, settingPending);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "Smart Glasses");
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setSmallIcon(R.drawable.moled_g_small);
            notificationBuilder.setContent(remoteViews);

            phoneNotification = notificationBuilder.build();
            phoneNotification.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(100, phoneNotification);
        }
    }

    /**
     * Clears both notifications, then shows the one for the current state: desktop mode shows the
     * launcher notification (with a way back to phone), anything else shows the phone
     * notification.
     */
    public static void tryShowNotification(Context context) {
        cancelAll();
        if (DesktopModeUtil.isDesktopMode(context)) {
            showLauncherNotification(context);
            return;
        }
        showPhoneNotification(context);
    }

    /**
     * Sets the label to the current route: ROUTE_HDMI shows route_nxtview, while ROUTE_PHONE or
     * any other value shows route_phone.
     */
    public static void updateAudio(Context context) {
        if(ottawaRemoteViews != null) {
            int audio = NXTViewAudioManager.getAudioOutput();
            if(audio == NXTViewAudioManager.ROUTE_PHONE){
                ottawaRemoteViews.setTextViewText(R.id.volume_text,
                        context.getString(R.string.route_phone));
            }else if(audio == NXTViewAudioManager.ROUTE_HDMI){
                ottawaRemoteViews.setTextViewText(R.id.volume_text,
                        context.getString(R.string.route_nxtview));
            }else {
                ottawaRemoteViews.setTextViewText(R.id.volume_text,
                        context.getString(R.string.route_phone));
            }
            notificationManager.notify(200, ottawaNotification);
        }
    }

    /**
     * Sets both buttons, unlike the show methods, because the views may already show PC mode
     * highlighted: mirror gets the highlight colour 0xFF4C71BF and PC goes back to 0xFF212121.
     */
    public static void updateMirrorMode() {
        if(ottawaRemoteViews != null) {
            ottawaRemoteViews.setImageViewResource(R.id.mirror_mode_image, R.drawable.ic_mirror_on);
            ottawaRemoteViews.setTextColor(R.id.mirror_mode_text, 0xFF4C71BF);

            ottawaRemoteViews.setImageViewResource(R.id.pc_mode_image, R.drawable.ic_desktop);
            ottawaRemoteViews.setTextColor(R.id.pc_mode_text, 0xFF212121);
            notificationManager.notify(200, ottawaNotification);
        }
    }

    /**
     * Mirror of updateMirrorMode: PC gets the highlighted icon and colour, and mirror goes back to
     * the plain icon and 0xFF212121.
     */
    public static void updatePCMode() {
        if(ottawaRemoteViews != null) {
            ottawaRemoteViews.setImageViewResource(R.id.mirror_mode_image, R.drawable.ic_mirror);
            ottawaRemoteViews.setTextColor(R.id.mirror_mode_text, 0xFF212121);

            ottawaRemoteViews.setImageViewResource(R.id.pc_mode_image, R.drawable.ic_desktop_on);
            ottawaRemoteViews.setTextColor(R.id.pc_mode_text, 0xFF4C71BF);
            notificationManager.notify(200, ottawaNotification);
        }
    }


}
