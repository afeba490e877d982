/*
 * Robolectric tests for the floating button that Services adds to the window manager. The button
 * appears only when the widget flag is on. A tap locks the screen or opens ScreenOffActivity
 * depending on the admin, and dragging moves the button and snaps it onto a cross target. Dropping
 * it there, or destroying the service, removes it. Overlays are read from the shadow window
 * manager's list of added views, and the button's position from its WindowManager.LayoutParams.
 */
package com.lanvinix.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.lanvinix.screenoff.activities.ScreenOffActivity;
import com.lanvinix.screenoff.receivers.MyAdmin;
import com.lanvinix.screenoff.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	private final ComponentName admin = new ComponentName(app, MyAdmin.class);
	private final DevicePolicyManager devicePolicyManager =
			(DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

	/**
	 * The flag is committed before create because the service decides on showing the button when
	 * created; only create runs, so tests that need onStartCommand add startCommand.
	 */
	private ServiceController<Services> createWithWidget(boolean widget) {
		settings.edit().putBoolean("screen_off_widget", widget).commit();
		return Robolectric.buildService(Services.class).create();
	}

	private List<View> overlays() {
		ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return windowManager.getViews();
	}

	/**
	 * The newest added view; tests take it right after create, when the button is the only
	 * overlay, because a press adds more views.
	 */
	private View lastOverlay() {
		return overlays().get(overlays().size() - 1);
	}

	private void touch(View button, int action, float x, float y) {
		// Down time, event time and meta state are 0; the drag tests depend only on differences
		// between the coordinates.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private WindowManager.LayoutParams position(View button) {
		return (WindowManager.LayoutParams) button.getLayoutParams();
	}

	@Test
	public void floatingButtonShownOnlyWithWidgetFlag() {
		createWithWidget(false);
		assertTrue(overlays().isEmpty());

		createWithWidget(true);
		assertEquals(1, overlays().size());
		assertEquals(0.9f, overlays().get(0).getAlpha(), 0.001f);
	}

	@Test
	public void startPostsForegroundNotificationUnlessTurnedOff() {
		Services service = createWithWidget(true).get();
		// onStartCommand returns START_STICKY and posts a foreground notification with id 1234
		// whose tap opens ScreenOffActivity.
		assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
		Notification notice = shadowOf(service).getLastForegroundNotification();
		assertEquals(1234, shadowOf(service).getLastForegroundNotificationId());
		assertEquals(app.getString(R.string.start_foreground_title), notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.start_foreground_content), notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getString(R.string.start_foreground_ticker), notice.tickerText);
		assertEquals(R.drawable.ic_launcher_gray, notice.getSmallIcon().getResId());
		assertEquals(ScreenOffActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// Turning the keep-alive preference off in the default shared preferences makes the next
		// start post no foreground notification.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.start_foreground_preferences_key_value), false).commit();
		service = createWithWidget(true).startCommand(0, 1).get();
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void tapLocksWithAdminElseOpensMainScreen() {
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		createWithWidget(true);
		View button = lastOverlay();
		// A press of down, six moves on the spot and cancel leaves only the button and locks
		// nothing. A later down adds two views, making three, and the up removes them and, with
		// the admin active, locks the keyguard.
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		for (int i = 0; i < 6; i++) {
			touch(button, MotionEvent.ACTION_MOVE, 0, 0);
		}
		touch(button, MotionEvent.ACTION_CANCEL, 0, 0);
		assertEquals(1, overlays().size());
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(3, overlays().size());
		touch(button, MotionEvent.ACTION_UP, 0, 0);
		assertEquals(1, overlays().size());
		assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());

		// Without an admin, a tap opens ScreenOffActivity instead; FLAG_ACTIVITY_NEW_TASK is
		// needed to start an activity from a service, and the foreground state is dropped.
		devicePolicyManager.removeActiveAdmin(admin);
		Services service = createWithWidget(true).startCommand(0, 1).get();
		button = lastOverlay();
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		touch(button, MotionEvent.ACTION_UP, 0, 0);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenOffActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void dragFollowsFingerAndSnapsOntoCross() {
		createWithWidget(true);
		View button = lastOverlay();
		int startX = position(button).x;
		int startY = position(button).y;
		// Integer division comes first: a screen 470 pixels high gives 470 / 8 = 58, times 3 =
		// 174, not 176.
		int crossY = app.getResources().getDisplayMetrics().heightPixels / 8 * 3;
		touch(button, MotionEvent.ACTION_DOWN, 100, 100);
		// The button follows the finger's offset from the down point: moving from (100,100) to
		// (110,120) shifts it by 10 and 20.
		touch(button, MotionEvent.ACTION_MOVE, 110, 120);
		assertEquals(startX + 10, position(button).x);
		assertEquals(startY + 20, position(button).y);

		// This move alone would put the button at (5, crossY - 5); being that near the cross, it
		// snaps exactly to (0, crossY).
		touch(button, MotionEvent.ACTION_MOVE, 100 - startX + 5, 100 + crossY - startY - 5);
		assertEquals(0, position(button).x);
		assertEquals(crossY, position(button).y);
	}

	@Test
	public void dropOnCrossClosesWidgetAndStopsService() {
		Services service = createWithWidget(true).get();
		View button = lastOverlay();
		int crossY = app.getResources().getDisplayMetrics().heightPixels / 8 * 3;
		touch(button, MotionEvent.ACTION_DOWN, 0, 0);
		// Moving by the negated position puts the button exactly on the cross at (0, crossY);
		// releasing there removes every overlay, writes the widget flag false and stops the
		// service itself.
		touch(button, MotionEvent.ACTION_MOVE, -position(button).x, crossY - position(button).y);
		touch(button, MotionEvent.ACTION_UP, 0, 0);
		assertTrue(overlays().isEmpty());
		assertFalse(settings.getBoolean("screen_off_widget", true));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void destroyRemovesButtonClearsFlagAndNotification() {
		// Destroy after a start removes the button, clears the widget flag and stops the
		// foreground notification.
		ServiceController<Services> controller = createWithWidget(true).startCommand(0, 1);
		controller.destroy();
		assertTrue(overlays().isEmpty());
		assertFalse(settings.getBoolean("screen_off_widget", true));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}
}
