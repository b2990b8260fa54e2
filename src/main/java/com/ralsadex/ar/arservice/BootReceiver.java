/*
 * Starts ArService on every broadcast it receives. The incoming intent and its action are ignored,
 * so only the registration decides when it runs.
 */
package com.ralsadex.ar.arservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralsadex.ar.arservice.service.ArService;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ArService.class));
    }
}
