/*
 * Robolectric tests that send broadcasts to the app's receivers and check what they leave behind.
 * A boot broadcast must start Services only once the "screen_off_widget" flag is true in the
 * "Settings" preferences. MyAdmin must answer the admin enabled, disabled and password changed
 * broadcasts with toasts. Every broadcast goes through broadcast(), so receivers have run before
 * the assertions read the started service or the latest toast.
 */
package com.lanvinix.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanvinix.screenoff.receivers.MyAdmin;
import com.lanvinix.screenoff.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * sendBroadcast only queues delivery; idling the main looper runs the pending receivers, and
	 * without it the next assertion would find no service and no toast.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bootStartsServicesOnlyWhenWidgetWasOn() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());

		// commit writes synchronously, so the flag is stored before the second boot broadcast is
		// handled.
		app.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("screen_off_widget", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(Services.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void deviceAdminReceiverShowsToastsAndWarning() {
		// Explicit intents aimed at MyAdmin make the admin actions reach that receiver.
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED, null, app, MyAdmin.class));
		assertEquals("Sample Device Admin: enabled", ShadowToast.getTextOfLatestToast());
		broadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED, null, app, MyAdmin.class));
		assertEquals("Sample Device Admin: disabled", ShadowToast.getTextOfLatestToast());
		broadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED, null, app, MyAdmin.class));
		assertEquals("Sample Device Admin: pw changed", ShadowToast.getTextOfLatestToast());
		// onDisableRequested is called directly because its result is the returned warning text,
		// not a toast.
		assertEquals("This is an optional message to warn the user about disabling.",
				new MyAdmin().onDisableRequested(app, new Intent()));
	}
}
