/*
 * Receives a broadcast and starts Services only when the "screen_off_widget" flag in the private
 * "Settings" preferences is true, reading the same key and false default that Services writes.
 */
package com.lanvinix.screenoff.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnBootForServices extends BroadcastReceiver
{

@Override
public void onReceive(Context context, Intent intent)
{
	if(restorePopupTurnOffScreenWidget(context)) {
		Intent bootService = new Intent(context,Services.class);
		context.startService(bootService);
	}
}

	public boolean restorePopupTurnOffScreenWidget(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		return settings.getBoolean("screen_off_widget", false);
	}
}
