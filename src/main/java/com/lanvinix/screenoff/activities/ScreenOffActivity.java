/*
 * Main screen that turns a floating screen-off service on and off, but only after two grants:
 * device-admin activation and, from Android M on, permission to draw overlays. The grant states
 * and the on/off state of the service are cached as three booleans in the "Settings"
 * SharedPreferences file, which onCreate, the button handlers and onActivityResult all read and
 * write. Each tap on the turn-off image moves the chain one step: request admin, then request
 * overlay, then start the service. onActivityResult carries the chain on after each system screen
 * returns, and textViewInfoCheck refreshes the hint text after each change.
 */
package com.lanvinix.screenoff.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvinix.screenoff.R;
import com.lanvinix.screenoff.receivers.MyAdmin;
import com.lanvinix.screenoff.services.Services;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ScreenOffActivity extends AppCompatActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request codes: RESULT_ENABLE_BUTTON (1) comes from the Add Admin button and only records the
	 * admin state, while ADMIN_PERMISSION_REQ_CODE (501) comes from the turn-off flow and, on
	 * success, goes on to the overlay request or starts the service.
	 */
	public static final int RESULT_ENABLE_BUTTON = 1;
	public static final int RESULT_ENABLE_TURN_OFF = 2;
    public static int OVERLAY_PERMISSION_REQ_CODE = 500;
    public static int ADMIN_PERMISSION_REQ_CODE = 501;
	/**
	 * Both SDK values are read once per instance so every "M or later" check compares the same two
	 * ints.
	 */
	private final int currentVersion = Build.VERSION.SDK_INT;
	private final int androidM = Build.VERSION_CODES.M;

	private Intent floatingService;
	private boolean active;
	private TextView textViewInfo;
	private Button btnAddAdmin, btnRemoveAdminUninstall,
			btnGrantOverlayWindows;
	private ImageView btnTurnOffScreen;
	private DevicePolicyManager deviceManger;
	private ComponentName compName;
	private AdView adView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_off);

		adView = (AdView) findViewById(R.id.adViewBanner);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("A54FFE1A99C233B1884869FC60E88869")
				.addTestDevice("8CC19391C613D6406339AD9B36FE65AB")
				.addTestDevice("8A3E28CC32DF63D726259C573DB3F588").build();
        // A failed ad load is only logged, so the rest of onCreate still runs.
        try {
		    adView.loadAd(adRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
		// Must run before the listeners below, because it fills the button fields through
		// findViews.
		setProperties();
		getIntent().getExtras();

		btnGrantOverlayWindows.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGrantForAppOverlay();
			}
		});

		btnAddAdmin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getGrantForAdmin(RESULT_ENABLE_BUTTON);
			}
		});

		btnRemoveAdminUninstall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The admin is removed before the uninstall screen opens, since the platform will
				// not uninstall an app whose device admin is still active.
				deviceManger.removeActiveAdmin(compName);
				Intent intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:com.lanvinix.screenoff"));
				stopService(floatingService);
				Handler handler = new Handler();
				// The hint is refreshed two seconds later so it reads the admin state after the
				// removal has had time to apply.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						textViewInfoCheck();
					}
				}, 2000);
				storeIsAdmin(false);
				startActivity(intent);

			}
		});

		btnTurnOffScreen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stored widget flag acts as the toggle: true means the service is considered
				// on, so this tap stops it and clears the flag.
				if (restorePopupTurnOffScreenWidget()) {
					stopService(new Intent(ScreenOffActivity.this, Services.class));
					storePopupTurnOffScreenWidget(false);
				} else if (!restorePopupTurnOffScreenWidget()) {
					// Only the first missing step is handled per tap: e.g. with admin granted but
					// no overlay flag on API 23, this tap opens the overlay screen and a later tap
					// starts the service.
					if (!restoreIsAdmin()) {
						Intent intent = new Intent(
								DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
								compName);
						startActivityForResult(intent,
								ADMIN_PERMISSION_REQ_CODE);
					} else if (currentVersion >= androidM
							&& restorePopupOverlayPermission() == false) {
						getGrantForAppOverlay();
					} else if (restoreIsAdmin()
							&& (restorePopupOverlayPermission() == true || currentVersion < androidM)) {
						// The flag is stored before the service starts so a later tap takes the
						// stop branch.
						storePopupTurnOffScreenWidget(true);
						textViewInfoCheck();
						startService(new Intent(ScreenOffActivity.this, Services.class));
					}
				}
			}
		});
	}

	private void startFloatingWidgetService() {
		if (!restorePopupOverlayPermission() && currentVersion < androidM) {

		}
	}

	/**
	 * The request code decides which onActivityResult branch handles the answer.
	 */
	private void getGrantForAdmin(int code) {
		Intent intent = new Intent(
				DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, compName);
		startActivityForResult(intent, code);
	}

	/**
	 * Settings.canDrawOverlays exists only from API 23; every call here is reached either behind
	 * an M-or-later check or through the grant button, which is hidden below M.
	 */
	@SuppressLint("NewApi")
	private void getGrantForAppOverlay() {
		if (!Settings.canDrawOverlays(ScreenOffActivity.this)) {
			Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
					Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
		} else {
			// Granted outside the app, so the cached flag is stored here.
			storePopupOverlayPermission(true);
			textViewInfoCheck();
			Toast.makeText(this,
					getString(R.string.overlay_permission_already_have),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setProperties() {
		findViews();
		// The cached admin flag is resynced with the real DevicePolicyManager state on every
		// creation, so it is correct even after admin was removed from system settings.
		deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

		compName = new ComponentName(this, MyAdmin.class);
		floatingService = new Intent(
				getApplicationContext(),
				Services.class);
		active = deviceManger.isAdminActive(compName);
		if (active) {
			storeIsAdmin(true);
		} else {
			storeIsAdmin(false);
		}

		// the overlay permission only exists from Android M on
		if (currentVersion < androidM) {
			btnGrantOverlayWindows.setVisibility(View.INVISIBLE);
		}

		textViewInfoCheck();
		boolean isAdmin = restoreIsAdmin();
		boolean isServiceRunning = isMyServiceRunning();
		boolean isWidgetOn = restorePopupTurnOffScreenWidget();

		// Restarts the service at launch when it was left on and all grants are cached; if it was
		// left on but the overlay flag is missing on M or later, the overlay request is repeated
		// instead.
		if (isAdmin && !isServiceRunning && isWidgetOn
				&& (restorePopupOverlayPermission() || currentVersion < androidM)) {
			startService(new Intent(this, Services.class));
		} else if (!isServiceRunning && isWidgetOn && !restorePopupOverlayPermission()
				&& currentVersion >= androidM) {
			getGrantForAppOverlay();
		}
	}

	private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(
				Context.ACTIVITY_SERVICE);
		// Matches by fully qualified class name; the large limit asks for the whole list of
		// running services.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.lanvinix.screenoff.services.Services".equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hint text: empty when admin is active; otherwise overlay_permission_need on M or later
	 * without the overlay flag, and text_view_info in the other cases, e.g. admin inactive on API
	 * 21 shows text_view_info.
	 */
	private void textViewInfoCheck() {
		active = deviceManger.isAdminActive(compName);
		if (!active) {
			if (restorePopupOverlayPermission()) {
				textViewInfo.setText(getString(R.string.text_view_info));
			} else if (!restorePopupOverlayPermission()
					&& currentVersion >= androidM) {
				textViewInfo
						.setText(getString(R.string.overlay_permission_need));
			} else {
				textViewInfo.setText(getString(R.string.text_view_info));

			}

		} else {
			textViewInfo.setText("");
		}

	}

	private void findViews() {
		btnTurnOffScreen = (ImageView) findViewById(R.id.image_button_turn_off_screen);
		btnAddAdmin = (Button) findViewById(R.id.btnAddAdminUninstall);
		btnRemoveAdminUninstall = (Button) findViewById(R.id.btnRemoveAdminUninstall);
		btnGrantOverlayWindows = (Button) findViewById(R.id.btnGrantOverlayPermission);
		textViewInfo = (TextView) findViewById(R.id.textViewInfo);

	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
			// The grant is read back from Settings.canDrawOverlays rather than from resultCode, so
			// the cached flag matches the real state.
			if (!Settings.canDrawOverlays(this)) {
				// SYSTEM_ALERT_WINDOW permission not granted...
				storePopupOverlayPermission(false);
				storePopupTurnOffScreenWidget(false);
				textViewInfoCheck();
				Toast.makeText(ScreenOffActivity.this, getString(R.string.overlay_permission_error),
						Toast.LENGTH_LONG).show();
			} else {
				storePopupOverlayPermission(true);
				// Both branches clear the widget flag, so the service is not started here; the
				// user taps the turn-off image again to start it.
				storePopupTurnOffScreenWidget(false);
				textViewInfoCheck();
				Toast.makeText(this,
						getString(R.string.overlay_permission_success),
						Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == ADMIN_PERMISSION_REQ_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// device admin granted
				storeIsAdmin(true);
				if (currentVersion >= androidM
						&& restorePopupOverlayPermission() == false) {
					getGrantForAppOverlay();
				} else {
					storePopupTurnOffScreenWidget(true);
					
					startService(floatingService);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// user did not allow device admin
				storeIsAdmin(false);
			}

		} else if (requestCode == RESULT_ENABLE_BUTTON) {
			// The Add Admin path only records the outcome and refreshes the hint, without starting
			// the service.
			storeIsAdmin(resultCode == Activity.RESULT_OK);
			textViewInfoCheck();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * All three flags live in the same "Settings" file and default to false; apply writes to disk
	 * in the background but updates the in-memory values at once, so the next restore call sees
	 * the new value.
	 */
	public void storeIsAdmin(boolean active) {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("is_admin", active);
		editor.apply();
	}

	public boolean restoreIsAdmin() {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		return settings.getBoolean("is_admin", false);
	}

	public void storePopupOverlayPermission(boolean active) {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("overlay_permission", active);
		editor.apply();
	}

	public boolean restorePopupOverlayPermission() {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		return settings.getBoolean("overlay_permission", false);
	}

	public void storePopupTurnOffScreenWidget(boolean active) {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("screen_off_widget", active);
		editor.apply();
	}

	public boolean restorePopupTurnOffScreenWidget() {
		SharedPreferences settings = getSharedPreferences("Settings",
				MODE_PRIVATE);
		return settings.getBoolean("screen_off_widget", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_screen_off, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			// Picks the settings screen by API level: SettingsActivityPA below Honeycomb,
			// SettingsFragmentActivity from Honeycomb on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Intent intent = new Intent(ScreenOffActivity.this,
						SettingsActivityPA.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(ScreenOffActivity.this,
						SettingsFragmentActivity.class);
				startActivity(intent);
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onResume() {

		super.onResume();
		// The ad view follows the activity lifecycle: it resumes after super.onResume and is
		// paused or destroyed before the matching super call.
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {

		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

}
