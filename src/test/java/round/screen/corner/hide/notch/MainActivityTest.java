/*
 * Drives MainActivity through Launch.launch() and its two buttons. It checks the
 * overlay-permission dialog, the starting and stopping of OverlayDecor along with the stored
 * action.active flag, and how Settings passes the running state on to SettingActivity. Overlay
 * permission and the list of running services are faked through Robolectric shadows before launch,
 * because the activity reads them while it starts.
 */
package round.screen.corner.hide.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Clicks the view with this id, then runs the main looper so any work the click posted is
     * finished before the test looks.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the flag the activity writes on Start and Stop; it is false when nothing was ever
     * stored.
     */
    private static boolean activeFlag() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("action.active", false);
    }

    @Test
    public void launcherShowsStartSettingsAndPermissionDialog() throws Exception {
        Activity activity = Launch.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("Start", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertEquals("Settings", ((Button) activity.findViewById(R.id.button2)).getText().toString());
        // Permission was never granted in this test, so launching alone shows the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.msg_need_draw_overlay_permission),
                shadowOf((AlertDialog) dialog).getMessage().toString());
    }

    @Test
    public void permissionDialogRequestsPermissionAndAsksAgainWhileRefused() throws Exception {
        Activity activity = Launch.launch();
        // Start with the dialog already showing stacks no second one, and starts nothing.
        click(activity, R.id.button1);
        // getShownDialogs counts every dialog shown so far, so a count of 1 proves the click added
        // none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button asks for the permission: it dismisses the dialog and starts the
        // system screen for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The request must go to the overlay-permission screen for this very package, with request
        // code 1.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), request.intent.getDataString());
        assertFalse(dialog.isShowing());

        // Returning a cancel while permission is still refused makes the activity build a new
        // dialog rather than reshow the old one.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void startThenStopTheOverlay() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Launch.launch();
        // With permission granted before launch, no dialog is ever shown.
        assertEquals(null, ShadowDialog.getLatestDialog());
        Button start = activity.findViewById(R.id.button1);

        click(activity, R.id.button1);
        // Robolectric records the service start instead of running it, and the shadow hands it
        // back here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OverlayDecor.class.getName(), started.getComponent().getClassName());
        assertEquals("Stop", start.getText().toString());
        assertTrue(activeFlag());

        click(activity, R.id.button1);
        // The shadow records stopService calls the same way it records starts.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(OverlayDecor.class.getName(), stopped.getComponent().getClassName());
        assertEquals("Start", start.getText().toString());
        assertFalse(activeFlag());
    }

    @Test
    public void settingsOpenWithTheRunningStateReadOnStart() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        Context context = RuntimeEnvironment.getApplication();
        // One running OverlayDecor entry is registered before launch, because the button's text
        // comes from this list when the activity starts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, OverlayDecor.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        Activity activity = Launch.launch();
        // The button already reads Stop without any click, so the running state was read at
        // launch.
        assertEquals("Stop", ((Button) activity.findViewById(R.id.button1)).getText().toString());

        click(activity, R.id.button2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        // The extra carries that running state; false is what a missing extra would give.
        assertTrue(opened.getBooleanExtra("is.service.running", false));
    }
}
