/*
 * Broadcast receiver built with a Service instance, which it keeps along with a Handler bound to
 * the constructing thread's Looper, a Runnable field, a DevicePolicyManager field and a counter
 * starting at zero.
 */
package com.lanvinix.screenoff.receivers;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

public class ScreenOffWorkAroundReceiver extends BroadcastReceiver {

    Handler handler = new Handler();
    Runnable runnable;
    private DevicePolicyManager devicePolicyManager;
    private Service service;
    private int count = 0;

    public ScreenOffWorkAroundReceiver(Service service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
