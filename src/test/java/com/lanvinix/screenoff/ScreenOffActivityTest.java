/*
 * Robolectric tests that drive ScreenOffActivity through its two permissions, device admin and
 * drawing overlays. They check when it starts or stops Services, what its info text shows and what
 * the settings screen stores. State is shared through the "Settings" preferences and the shadow
 * DevicePolicyManager. The activity reads both when it is created, so a test changes them and then
 * builds a new activity with start(). A permission screen is answered by answer(), which takes the
 * pending started-for-result intent, so it must follow the click that requested it.
 */
package com.lanvinix.screenoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanvinix.screenoff.activities.ScreenOffActivity;
import com.lanvinix.screenoff.activities.SettingsFragmentActivity;
import com.lanvinix.screenoff.receivers.MyAdmin;
import com.lanvinix.screenoff.services.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Preferences where tests preset the "screen_off_widget" and "overlay_permission" flags that
	 * the activity reads on start.
	 */
	private final SharedPreferences settings = app.getSharedPreferences("Settings", Context.MODE_PRIVATE);
	private final ComponentName admin = new ComponentName(app, MyAdmin.class);
	private final DevicePolicyManager devicePolicyManager =
			(DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);

	/**
	 * setup() runs the activity through create, start and resume, so its views exist and its
	 * start-up checks have already run.
	 */
	private ScreenOffActivity start() {
		return Robolectric.buildActivity(ScreenOffActivity.class).setup().get();
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private String infoText(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString();
	}

	/**
	 * peek leaves the request queued, so a later answer() can still take it.
	 */
	private void assertStartedForResult(Activity activity, String action, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(action, started.intent.getAction());
		assertEquals(requestCode, started.requestCode);
	}

	/**
	 * getNext removes the request from the queue, and its intent is handed back so the shadow can
	 * match it to the recorded request code; with no pending request it returns null and this line
	 * throws.
	 */
	private void answer(Activity activity, int resultCode) {
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, null);
	}

	/**
	 * Each call consumes one started service from the application's queue.
	 */
	private void assertStartedService() {
		assertEquals(Services.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startShowsInfoTextForAdminState() {
		ScreenOffActivity activity = start();
		// With no active admin the info text shows the overlay_permission_need string; once the
		// shadow reports MyAdmin active, a new activity shows empty text and has cached the admin
		// state.
		assertEquals(app.getString(R.string.overlay_permission_need), infoText(activity));
		assertTrue(activity.findViewById(R.id.image_button_turn_off_screen).isShown());

		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		activity = start();
		assertEquals("", infoText(activity));
		assertTrue(activity.restoreIsAdmin());
	}

	@Test
	public void startRestartsWidgetOrAsksForOverlay() {
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		settings.edit().putBoolean("screen_off_widget", true).commit();
		// With the widget flag on but no stored overlay flag, the start asks for overlay
		// permission and starts no service; once "overlay_permission" is stored, the same start
		// restarts Services.
		ScreenOffActivity activity = start();
		assertStartedForResult(activity, "android.settings.action.MANAGE_OVERLAY_PERMISSION",
				ScreenOffActivity.OVERLAY_PERMISSION_REQ_CODE);
		assertNull(shadowOf(app).getNextStartedService());

		settings.edit().putBoolean("overlay_permission", true).commit();
		start();
		assertStartedService();
	}

	@Test
	public void turnOffButtonAsksForAdminThenOverlayThenToggles() {
		ScreenOffActivity activity = start();
		// Without admin, the first click asks to add MyAdmin as device admin under
		// ADMIN_PERMISSION_REQ_CODE.
		click(activity, R.id.image_button_turn_off_screen);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());
		assertEquals(admin, started.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertEquals(ScreenOffActivity.ADMIN_PERMISSION_REQ_CODE, started.requestCode);

		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		activity = start();
		click(activity, R.id.image_button_turn_off_screen);
		assertStartedForResult(activity, "android.settings.action.MANAGE_OVERLAY_PERMISSION",
				ScreenOffActivity.OVERLAY_PERMISSION_REQ_CODE);

		// With overlays allowed, the first click only toasts overlay_permission_already_have; the
		// next click turns the widget flag on and starts Services, and the one after turns it off
		// and stops Services.
		ShadowSettings.setCanDrawOverlays(true);
		click(activity, R.id.image_button_turn_off_screen);
		assertEquals(app.getString(R.string.overlay_permission_already_have), ShadowToast.getTextOfLatestToast());
		click(activity, R.id.image_button_turn_off_screen);
		assertTrue(activity.restorePopupTurnOffScreenWidget());
		assertStartedService();

		click(activity, R.id.image_button_turn_off_screen);
		assertFalse(activity.restorePopupTurnOffScreenWidget());
		assertEquals(Services.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void adminPromptAnswerCachesAdminAndGoesOn() {
		ScreenOffActivity activity = start();
		click(activity, R.id.image_button_turn_off_screen);
		// The shadow's admin is never set here, so the cached admin state follows the result code
		// alone: false on RESULT_CANCELED, true on RESULT_OK, which then goes on to ask for
		// overlays.
		answer(activity, Activity.RESULT_CANCELED);
		assertFalse(activity.restoreIsAdmin());

		click(activity, R.id.image_button_turn_off_screen);
		answer(activity, Activity.RESULT_OK);
		assertTrue(activity.restoreIsAdmin());
		assertStartedForResult(activity, "android.settings.action.MANAGE_OVERLAY_PERMISSION",
				ScreenOffActivity.OVERLAY_PERMISSION_REQ_CODE);

		activity = start();
		// With the overlay flag already stored, a granted admin prompt turns the widget on and
		// starts Services without asking for overlays.
		activity.storePopupOverlayPermission(true);
		click(activity, R.id.image_button_turn_off_screen);
		answer(activity, Activity.RESULT_OK);
		assertTrue(activity.restorePopupTurnOffScreenWidget());
		assertStartedService();
	}

	@Test
	public void addAdminButtonResultCachesAdminAndRefreshesInfo() {
		ScreenOffActivity activity = start();
		click(activity, R.id.btnAddAdminUninstall);
		// The add-admin button uses its own request code, RESULT_ENABLE_BUTTON, so its result is
		// handled apart from the turn-off button's.
		assertStartedForResult(activity, DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ScreenOffActivity.RESULT_ENABLE_BUTTON);

		// Admin is made active before the answer arrives, so the refreshed info text comes out
		// empty.
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		answer(activity, Activity.RESULT_OK);
		assertTrue(activity.restoreIsAdmin());
		assertEquals("", infoText(activity));
	}

	@Test
	public void overlayButtonAsksForGrantAndReadsTheAnswer() {
		ScreenOffActivity activity = start();
		// The widget flag is set first to show that a refused overlay request clears it along with
		// the error toast.
		activity.storePopupTurnOffScreenWidget(true);
		click(activity, R.id.btnGrantOverlayPermission);
		ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals("package:com.lanvinix.screenoff", started.intent.getDataString());
		answer(activity, Activity.RESULT_CANCELED);
		assertEquals(app.getString(R.string.overlay_permission_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.restorePopupTurnOffScreenWidget());

		click(activity, R.id.btnGrantOverlayPermission);
		// The grant is read from canDrawOverlays, not from the result code: with overlays allowed,
		// even RESULT_CANCELED stores the flag, sets the text_view_info text and toasts success.
		ShadowSettings.setCanDrawOverlays(true);
		answer(activity, Activity.RESULT_CANCELED);
		assertTrue(activity.restorePopupOverlayPermission());
		assertEquals(app.getString(R.string.text_view_info), infoText(activity));
		assertEquals(app.getString(R.string.overlay_permission_success), ShadowToast.getTextOfLatestToast());

		click(activity, R.id.btnGrantOverlayPermission);
		// Once the permission is held, the button starts no activity and only toasts.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.overlay_permission_already_have), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removeAdminButtonRemovesAdminStopsWidgetAndUninstalls() {
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		ScreenOffActivity activity = start();
		click(activity, R.id.btnRemoveAdminUninstall);
		// Removal deactivates MyAdmin, clears the cached admin state, stops Services and opens the
		// uninstall screen for this package.
		assertFalse(devicePolicyManager.isAdminActive(admin));
		assertFalse(activity.restoreIsAdmin());
		assertEquals(Services.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		Intent uninstall = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.lanvinix.screenoff", uninstall.getDataString());

		// The info text stays empty right after removal and shows overlay_permission_need only
		// after two seconds of looper time, so its refresh is posted with a delay.
		assertEquals("", infoText(activity));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.overlay_permission_need), infoText(activity));
	}

	@Test
	public void settingsMenuOpensKeepAliveSettingUnderTheServicesKey() {
		ScreenOffActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsFragmentActivity.class.getName(), settingsIntent.getComponent().getClassName());

		SettingsFragmentActivity settingsActivity =
				Robolectric.buildActivity(SettingsFragmentActivity.class, settingsIntent).setup().get();
		// SettingsFragmentActivity puts its fragment in android.R.id.content, so it is looked up
		// there.
		PreferenceFragment fragment =
				(PreferenceFragment) settingsActivity.getFragmentManager().findFragmentById(android.R.id.content);
		String key = app.getString(R.string.start_foreground_preferences_key_value);
		CheckBoxPreference keepAlive = (CheckBoxPreference) fragment.findPreference(key);
		// The keep-alive checkbox starts checked, and unchecking it writes false to the default
		// shared preferences under the start_foreground_preferences_key_value key, the key
		// ServicesTest sets false to suppress the foreground notification. The default of true
		// passed to getBoolean makes the check prove the write happened.
		assertTrue(keepAlive.isChecked());
		keepAlive.setChecked(false);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, true));
	}
}
