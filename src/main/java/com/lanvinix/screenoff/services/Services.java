/*
 * Shows a floating overlay button that locks the screen when tapped and closes itself when dragged
 * onto a cross target. onCreate builds three windows: the button, a dim full-screen background,
 * and the cross, with the last two shown only while a touch is in progress. The button is only
 * created when the "screen_off_widget" flag in the private "Settings" preferences is true.
 * Releasing it on the cross clears that flag and stops the service, and onDestroy clears it as
 * well. A tap locks the device through DevicePolicyManager when the admin component is active, and
 * otherwise opens ScreenOffActivity. onStartCommand makes the service foreground with a
 * notification when the keep-alive preference is on, which is the default.
 */
package com.lanvinix.screenoff.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvinix.screenoff.R;
import com.lanvinix.screenoff.activities.ScreenOffActivity;
import com.lanvinix.screenoff.receivers.MyAdmin;

public class Services extends Service {
	/**
	 * Runs on a background HandlerThread; its handleMessage is empty, so queued messages have no
	 * effect.
	 */
	private ServiceHandler mServiceHandler;
	private WindowManager windowManager;
	private ImageView btnTurnOffScreen = null;
	private ImageView crossView = null;
	private View backgroundView = null;
	/**
	 * Screen size in pixels, read once in onCreate and used for the button, cross and snap-radius
	 * positions.
	 */
	private int width;
	private int height;
	private boolean isOnCross = false;
	private boolean isOnClick;
	/**
	 * Counts MOVE events since the last up or cancel; at most 5 means the gesture is treated as a
	 * tap.
	 */
	private int moveCounter = 0;
	/**
	 * Distance between the button and the cross offsets, updated on each move.
	 */
	private double dist;
	private int widget_X = 0;
	private int widget_Y = 0;
	private static final int crossX = 0;
	private static final int crossY = 0;
	/**
	 * Snap radius: the button snaps to the cross and counts as dropped on it when dist is at most
	 * this value.
	 */
	private double distParam = 0;

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

		}
	}

	@Override
	public void onCreate() {
		// The looper of this thread is quit in onDestroy.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceHandler = new ServiceHandler(thread.getLooper());
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		final WindowManager.LayoutParams params_background = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
		final WindowManager.LayoutParams params_cross = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, 0, PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		backgroundView = new View(getApplicationContext());
		backgroundView.setBackgroundColor(0x99000000);
		backgroundView.setEnabled(false);

		final DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		width = dm.widthPixels;
		height = dm.heightPixels;

		params.gravity= Gravity.CENTER;
		// Integer division happens first: with width 1080, 1080/4*2 = 540, so x is -540 from the
		// centre; with height 1920, 1920/8*3 = 720, so y is -720, placing the button toward the
		// top left.
		params.x=widget_X-width/4*2;
		params.y=widget_Y-height/8*3;


		params_cross.gravity= Gravity.CENTER;
		// Puts the cross 3/8 of the height below the centre, horizontally centred; with height
		// 1920 that is +720.
		params_cross.y=height/8*3+crossY;
		params_cross.x=0+crossX;



		crossView = new ImageView(getApplicationContext());
		crossView.setImageResource(R.drawable.close_cross);

		// Example: height 1920 and width 1080 give 2073600 / (3000 * 4.5) = 153.6 pixels.
		distParam = height * width / ((height + width) * 4.5);
		// Starts just outside the snap radius so a release before any move is not taken as a drop
		// on the cross.
		dist =distParam+1;

		if(restorePopupTurnOffScreenWidget()) {
			btnTurnOffScreen = new ImageView(this);
			btnTurnOffScreen.setImageResource(R.drawable.turn_off_floating);
			windowManager.addView(btnTurnOffScreen, params);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				btnTurnOffScreen.setAlpha(0.9f);
			} else {
				// Before Honeycomb, setAlpha takes 0–255, so 230 is about 0.9 of full opacity,
				// matching the float branch.
				btnTurnOffScreen.setAlpha(230);
			}


			try {
				btnTurnOffScreen.setOnTouchListener(new View.OnTouchListener() {
					WindowManager.LayoutParams paramsF = params;
					private int initialX;
					private int initialY;
					private float initialTouchX;
					private float initialTouchY;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN:
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
								btnTurnOffScreen.setAlpha(0.9f);
							} else {
								btnTurnOffScreen.setAlpha(230);
							}
							// The overlays are added on every down and removed on every up or cancel.
							windowManager.addView(backgroundView,params_background);
							windowManager.addView(crossView,params_cross);
							// Stores the window offsets and the raw finger position so each move
							// can add the finger's displacement to the start position.
							initialX = paramsF.x;
							initialY = paramsF.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();
							break;
						case MotionEvent.ACTION_UP:
							windowManager.removeView(crossView);
							windowManager.removeView(backgroundView);
							// Released over the cross: close the floating button
							if(dist<=distParam) {

								// Clearing the flag keeps onCreate from recreating the button, and
								// keeps the broadcast receiver from restarting the service.
								storePopupTurnOffScreenWidget(false);
								windowManager.removeView(btnTurnOffScreen);

								stopSelf();
							}

							isOnClick = true;
							// A tap locks at once if the admin component is active; otherwise
							// ScreenOffActivity is opened, presumably to obtain admin rights.
							if (isOnClick && moveCounter <= 5) {
								DevicePolicyManager deviceManger = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
								ComponentName compName = new ComponentName(getApplicationContext(), MyAdmin.class);
								boolean active = deviceManger.isAdminActive(compName);
								if(active) {
									deviceManger.lockNow();
								}else {
									Intent dialogIntent = new Intent(getApplicationContext(), ScreenOffActivity.class);
									dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(dialogIntent);
									// Removes the foreground notification, but only if the
									// keep-alive preference had made the service foreground.
									stopForegroundService();
								}

							}
							moveCounter =0;
							// Five seconds after release, the button fades to 0.45 opacity (114 of
							// 255 on older versions).
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
										btnTurnOffScreen.setAlpha(0.45f);
									} else {
										btnTurnOffScreen.setAlpha(114);
									}

								}
							}, 5000);
							break;
						case MotionEvent.ACTION_CANCEL:
							windowManager.removeView(crossView);
							windowManager.removeView(backgroundView);
							moveCounter =0;
							break;
						case MotionEvent.ACTION_MOVE:
							if(isOnCross){
								paramsF.x=0+crossX;
								paramsF.y=height/8*3+crossY;
								isOnCross = false;
							}


							isOnClick = false;

							// Moves by the raw finger delta: a start of (-540, -720) dragged by
							// (100, 50) gives (-440, -670).
							paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
							paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);

							// Example: a button at (30, 700) and the cross at (0, 720) give
							// sqrt(900 + 400) ≈ 36.1, which is within a 153.6 radius, so the
							// button snaps.
							dist =	Math.sqrt(Math.pow(paramsF.x-params_cross.x, 2)+Math.pow(paramsF.y-params_cross.y, 2));

							// Snap the button onto the cross when close enough
							if(dist<=distParam) {

								paramsF.y=height/8*3+crossY;
								paramsF.x=0+crossX;

								isOnCross = true;
							}


							windowManager.updateViewLayout(btnTurnOffScreen, paramsF);
							moveCounter++;
							break;
						}
						// Returns false on every event, so the touch is not marked as consumed by
						// this listener.
						return false;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start ID is sent to the background handler, whose handleMessage ignores it.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);
		if(restoreKeepFloatingWidgetsAlive()) {
			startForegroundService();
		}
		// Her zaman başlama servisinden dönüş değeri döndürme.Eğer servis
		// sürecin sonlanması nedeniyle sonlanırsa bu
		// servis daha sonra işletim sistemi tarafından yeniden başlatılır.
		return START_STICKY;
	}

	private void stopForegroundService() {
		if(restoreKeepFloatingWidgetsAlive()) {
			stopForeground(true);
		}
	}

	@SuppressLint("NewApi")
	private void startForegroundService() {
		// The notification uses a fixed ID, so repeated starts replace the same notification.
		int myID = 1234;

		Intent intent = new Intent(this, ScreenOffActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);


		// Before Jelly Bean the support NotificationCompat builder is used; otherwise the
		// framework builder is used. Both build identical content.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

			Notification notice = new NotificationCompat.Builder(this)
					.setContentTitle(getString(R.string.start_foreground_title))
					.setContentText(getString(R.string.start_foreground_content)).setSmallIcon(R.drawable.ic_launcher_gray)
					.setTicker(getString(R.string.start_foreground_ticker)).setFullScreenIntent(pIntent, true)
					.setContentIntent(pIntent).build();

			startForeground(myID, notice);
		} else {

			Notification notice = new Notification.Builder(this)
					.setContentTitle(getString(R.string.start_foreground_title))
					.setContentText(getString(R.string.start_foreground_content)).setSmallIcon(R.drawable.ic_launcher_gray)
					.setTicker(getString(R.string.start_foreground_ticker)).setFullScreenIntent(pIntent, true)
					.setContentIntent(pIntent).build();

			startForeground(myID, notice);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// The button may be null when the flag was off at creation, or it may already have been
		// removed by a drop on the cross; any exception is printed and ignored.
		try {
			windowManager.removeView(btnTurnOffScreen);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(restorePopupTurnOffScreenWidget()) {
			storePopupTurnOffScreenWidget(false);
		}
		if(restoreKeepFloatingWidgetsAlive()) {
			stopForeground(true);
		}
		// Runs regardless of the check above, so after any destroy the flag is false.
		storePopupTurnOffScreenWidget(false);
		// Quitting the looper ends the background HandlerThread started in onCreate.
		mServiceHandler.getLooper().quit();
		super.onDestroy();
	}

	@Override
	public boolean stopService(Intent name) {
		return super.stopService(name);
	}

	/**
	 * apply() writes asynchronously; the value is visible to reads on this SharedPreferences at
	 * once.
	 */
	public void storePopupTurnOffScreenWidget(boolean isActive) {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("screen_off_widget", isActive);
		editor.apply();
	}

	public boolean restorePopupTurnOffScreenWidget() {
		SharedPreferences settings = getSharedPreferences("Settings", MODE_PRIVATE);
		return settings.getBoolean("screen_off_widget", false);
	}

	public boolean restoreKeepFloatingWidgetsAlive(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The flag defaults to true when the key is absent, so the service is made foreground
		// unless the user turns this off.
		return settings.getBoolean(getString(R.string.start_foreground_preferences_key_value), true);
	}
}
