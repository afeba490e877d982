/*
 * Device-admin receiver whose component the activity passes to the admin request and to
 * isAdminActive; it shows short toasts when admin is enabled, disabled or the password changes,
 * and supplies the warning text the system shows when the user asks to disable it.
 */
package com.lanvinix.screenoff.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MyAdmin extends DeviceAdminReceiver {

	void showToast(Context context, CharSequence msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return "This is an optional message to warn the user about disabling.";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		showToast(context, "Sample Device Admin: disabled");

	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		showToast(context, "Sample Device Admin: enabled");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		showToast(context, "Sample Device Admin: pw changed");
	}

}
