/*
 * Lets the user start or stop the OverlayDecor foreground service and open the settings screen, as
 * long as the app may draw overlays. The serviceRunning flag is read from the system's running
 * services in onStart. The start button flips it, and toggleService saves it as "action.active".
 * On boot, autoStartOnBoot reads that value together with "start.on.boot". When the overlay
 * permission is missing, a dialog opens the system settings with request code 1, and
 * onActivityResult shows the dialog again until the permission is granted.
 */
package round.screen.corner.hide.notch;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;

public class MainActivity extends BaseAdActivity implements View.OnClickListener {

	Button startButton, settingsButton;

	boolean serviceRunning;

	private Dialog permissionDialog;

	/**
	 * Any resource id of 0 or less leaves that part out, and the cancel listener is set only when
	 * it is non-null. builder.show() shows the dialog before returning it, so callers get a dialog
	 * that is already visible.
	 */
	public static Dialog createDialog(Context context, int title, int message, int positiveText, int negativeText,
							   DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
							   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (title > 0) {
			builder.setTitle(title);
		}
		if (message > 0) {
			builder.setMessage(message);
		}
		if (positiveText > 0) {
			builder.setPositiveButton(positiveText, positiveListener);
		}
		if (negativeText > 0) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		if (cancelListener != null) {
			builder.setOnCancelListener(cancelListener);
		}
		return builder.show();
	}

	public static boolean canDrawOverlays(Context context) {
		// Before Android M the overlay permission is granted at install time, so the check passes
		// without asking Settings.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
	}

	/**
	 * Compares each running service's class name with the fully qualified name of serviceClass,
	 * and returns false when none match.
	 */
	private boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void autoStartOnBoot(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (sp != null) {
			boolean active = sp.getBoolean("action.active", false);
			// The boot flag is stored as a float, and any nonzero value turns it on: 1.0f starts
			// the service, while 0.0f or a missing key does not.
			boolean startOnBoot = sp.getFloat("start.on.boot", 0.0f) != 0.0f;
			System.out.println("========= on boot " + active + " " + startOnBoot);
			if (active && startOnBoot) {
				Toast.makeText(context, "Starting " + context.getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				// Without the overlay permission the service is not started, and a toast is the
				// only feedback.
				if (!canDrawOverlays(context)){
					Toast.makeText(context, R.string.msg_need_draw_overlay_permission, Toast.LENGTH_SHORT).show();
				} else {
					ContextCompat.startForegroundService(context, new Intent(context, OverlayDecor.class));
				}
			}
		}
	}

	/**
	 * The button label and the "action.active" preference follow the new state, so a boot start
	 * only happens if the service was last left running.
	 */
	void toggleService(boolean active) {
		Intent intent = new Intent(this, OverlayDecor.class);
		if (!active) {
			stopService(intent);
			serviceRunning = false;
		} else {
			ContextCompat.startForegroundService(this, intent);
			serviceRunning = true;
		} 
		startButton.setText(getString(serviceRunning ? R.string.label_stop : R.string.label_start));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp != null) {
			sp.edit().putBoolean("action.active", serviceRunning).apply();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void requestOverlayPermission(int code) {
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName())), code);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("========= oar " + (resultCode == RESULT_OK));
		// Code 1 matches the request made from the permission dialog, and the dialog returns for
		// as long as the permission is still missing.
		if (requestCode==1) {
			if(!canDrawOverlays(this)) {
				showOverlayPermissionDialog();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Toggling waits until the overlay permission is granted.
		if (view==startButton) {
			if(!canDrawOverlays(this)) {
				showOverlayPermissionDialog();
				return;
			}
			toggleService(!serviceRunning);
		} else if (view==settingsButton) {
			Intent intent = new Intent(this, SettingActivity.class);
			intent.putExtra("is.service.running", serviceRunning);
			startActivity(intent);
			showInterstitialAd();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setupInterstitialAd();
		setupBannerAd();
		startButton = findViewById(R.id.button1);
		startButton.setOnClickListener(this);
		settingsButton = findViewById(R.id.button2);
		settingsButton.setOnClickListener(this);
		View layout1 = findViewById(R.id.layout1);
		// The bottom padding equals the smart banner height, so the banner ad does not cover the
		// layout's content.
		layout1.setPadding(layout1.getPaddingLeft(), layout1.getPaddingTop(), layout1.getPaddingRight(),
				AdSize.SMART_BANNER.getHeightInPixels(this));
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Read from the system each time the activity becomes visible, because the service may
		// have been started or stopped while it was hidden, for example by the boot start.
		serviceRunning = isServiceRunning(OverlayDecor.class);
		startButton.setText(getString(serviceRunning ? R.string.label_stop : R.string.label_start));
		if(!canDrawOverlays(this)) {
			showOverlayPermissionDialog();
		}
	}

	void showOverlayPermissionDialog() {
		// Stops repeated onStart or onClick calls from stacking several dialogs.
		if (permissionDialog!=null && permissionDialog.isShowing()) {
			return;
		}
		permissionDialog = createDialog(this, 0, R.string.msg_need_draw_overlay_permission, R.string.label_ok, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked again on click because the permission may have been granted
						// while the dialog was open.
						if(!canDrawOverlays(MainActivity.this)) {
							requestOverlayPermission(1);
						}
					}
				}, null, null);
	}
}
