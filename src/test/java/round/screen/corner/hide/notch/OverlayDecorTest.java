/*
 * Runs OverlayDecor as a started service under Robolectric and checks which overlay windows the
 * global window manager holds after each command. A command is an intent with an action and a
 * float extra named key, delivered through the same ServiceController. Without that extra,
 * settings are read from the default preferences instead. Rotation is faked on the default
 * display, and the looper is flushed so the service can react. Window views are read straight from
 * the service's fields.
 */
package round.screen.corner.hide.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class OverlayDecorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * start() sets this and send() reuses it, so start() must run first in every test.
     */
    private ServiceController<OverlayDecor> controller;
    private OverlayDecor service;

    /** Starts the service as MainActivity does: no action, settings read from storage. */
    private void start() {
        ShadowSettings.setCanDrawOverlays(true);
        // An intent with no action, flags 0 and start id 1 makes the first start.
        controller = Robolectric.buildService(OverlayDecor.class, new Intent(context, OverlayDecor.class))
                .create().startCommand(0, 1);
        service = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(Intent intent) {
        // withIntent swaps the controller's intent; every later command arrives with start id 2.
        controller.withIntent(intent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Puts the value in as a float extra named key; for example, send("action.corner.style", 2f)
     * picks style 2.
     */
    private void send(String action, float value) {
        send(new Intent(context, OverlayDecor.class).setAction(action).putExtra("key", value));
    }

    private static void rotate(int rotation) {
        // Changes the rotation the default display reports; idle lets the service's display
        // callback run.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The windows that the window manager holds now. */
    private static void assertShown(View... windows) {
        // Idles first so windows added or removed by posted work are counted. The comparison is by
        // set, so order does not matter, and passing no windows asserts that none are shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(windows)),
                new HashSet<>(WindowManagerGlobal.getInstance().getWindowViews()));
    }

    private static void assertAt(View window, int x, int y) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Comparing "x,y" as one string makes a failure show both coordinates at once.
        assertEquals(x + "," + y, params.x + "," + params.y);
    }

    private static ImageView image(View window) {
        return window.findViewById(R.id.image1);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1; the shadow gives null if it has not
        // posted one.
        return shadowOf(manager).getNotification(1);
    }

    private int px(int dimen) {
        // Converts the dimension resource to whole pixels for the test display.
        return context.getResources().getDimensionPixelSize(dimen);
    }

    @Test
    public void startPostsTheNotificationAndShowsTheTopBarWithTheBottomCorners() {
        start();
        Notification notification = notification();
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Touch to open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.drawable.ic_small, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Pause", notification.actions[0].title.toString());

        assertShown(service.notchBarTop, service.cornerBottomLeft, service.cornerBottomRight);
        // With nothing stored, the bar and the corners take half their maximum.
        assertEquals(px(R.dimen.notch_height_max) / 2, service.notchBarTop.findViewById(R.id.bar1).getLayoutParams().height);
        assertEquals(px(R.dimen.corner_size_max) / 2, image(service.cornerBottomLeft).getLayoutParams().width);
        View cornerArea = service.notchBarTop.findViewById(R.id.corner_area);
        assertEquals(View.VISIBLE, cornerArea.getVisibility());
        assertEquals(px(R.dimen.corner_size_max) / 2,
                image(cornerArea.findViewById(R.id.imageView1)).getLayoutParams().height);
    }

    @Test
    public void storedZeroHeightShowsFourCornersAndAnUnvaluedCommandReloadsStorage() {
        // commit makes these values visible at create: height 0, corner size one quarter, style 2.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("action.notch.height", 0f)
                .putFloat("action.corner.size", 0.25f).putFloat("action.corner.style", 2f).commit();
        start();
        Point screen = new Point();
        ShadowDisplay.getDefaultDisplay().getRealSize(screen);
        int corner = px(R.dimen.corner_size_max);
        // Height 0 means no top bar, so the top corners become windows of their own and all four
        // are shown.
        assertShown(service.cornerTopLeft, service.cornerTopRight, service.cornerBottomLeft, service.cornerBottomRight);
        // Each corner window is corner_size_max square and sits flush with the screen edges. For
        // example, an 80 px maximum on a 320 px wide screen puts the right-hand windows at x 240.
        assertAt(service.cornerTopLeft, 0, 0);
        assertAt(service.cornerTopRight, screen.x - corner, 0);
        assertAt(service.cornerBottomLeft, 0, screen.y - corner);
        assertAt(service.cornerBottomRight, screen.x - corner, screen.y - corner);
        // The image inside takes the stored fraction of the maximum, so 0.25 of 80 px gives 20 px.
        assertEquals(corner / 4, image(service.cornerTopRight).getLayoutParams().width);
        // Style 2 draws with the corner2 drawable.
        assertEquals(R.drawable.corner2, shadowOf(image(service.cornerTopLeft).getDrawable()).getCreatedFromResId());

        // A command without the float "key" is no setting: the stored ones are read again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("action.corner.size", 0f).commit();
        send(new Intent(context, OverlayDecor.class).setAction("action.pause"));
        // Every window is gone because the size 0 was read back from storage.
        assertShown();
        // The title still reads Pause, so the command without a value did not pause the service.
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    @Test
    public void settingsActionsChangeTheWindowsAtOnce() {
        start();
        // Keep color 1 leaves the same windows but adds FLAG_DIM_BEHIND to the top bar's window.
        send("action.systemIcon.keepColor", 1f);
        assertShown(service.notchBarTop, service.cornerBottomLeft, service.cornerBottomRight);
        assertTrue((((WindowManager.LayoutParams) service.notchBarTop.getLayoutParams()).flags
                & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);

        send("action.corner.style", 2f);
        View cornerArea = service.notchBarTop.findViewById(R.id.corner_area);
        // The new style reaches both the separate bottom-right window and the corner image inside
        // the top bar.
        for (View window : new View[] {service.cornerBottomRight, cornerArea.findViewById(R.id.imageView2)}) {
            assertEquals(R.drawable.corner2, shadowOf(image(window).getDrawable()).getCreatedFromResId());
        }

        // Switching off the current rotation, which is normal, removes every window.
        send("action.setApply.normal", 0f);
        assertShown();
        // Paused and resumed while this rotation is off: it stays off.
        send("action.pause", 1f);
        send("action.resume", 1f);
        assertShown();
        // Switching normal back on brings back the bar and the bottom corners.
        send("action.setApply.normal", 1f);
        assertShown(service.notchBarTop, service.cornerBottomLeft, service.cornerBottomRight);

        // A height that truncates to 0 px takes the bar away as a height of 0 does.
        send("action.notch.height", 0.001f);
        // 0.001 of the maximum truncates to 0 px, so the top corners get windows of their own.
        assertShown(service.cornerTopLeft, service.cornerTopRight, service.cornerBottomLeft, service.cornerBottomRight);
        send("action.notch.height", 0.5f);
        // Going back to 0 from a visible bar gives the same four corner windows.
        send("action.notch.height", 0f);
        assertShown(service.cornerTopLeft, service.cornerTopRight, service.cornerBottomLeft, service.cornerBottomRight);
        // Size 0 on top of height 0 leaves nothing to show.
        send("action.corner.size", 0f);
        assertShown();
    }

    @Test
    public void notificationButtonPausesAndResumes() {
        start();
        // The shadow gives back the intent saved in the Pause action's PendingIntent, which is
        // what a tap would deliver.
        send(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertShown();
        // The notification has been reposted, and its only button now reads Resume.
        Notification.Action resume = notification().actions[0];
        assertEquals("Resume", resume.title.toString());

        send(shadowOf(resume.actionIntent).getSavedIntent());
        assertShown(service.notchBarTop, service.cornerBottomLeft, service.cornerBottomRight);
        assertEquals("Pause", notification().actions[0].title.toString());
    }

    @Test
    public void rotationMovesTheBarAndTheOppositeCorners() {
        start();
        Point screen = new Point();
        ShadowDisplay.getDefaultDisplay().getRealSize(screen);
        int corner = px(R.dimen.corner_size_max);

        // At 90 degrees the bar moves to the left edge, and only the corners on the opposite side
        // get windows.
        rotate(Surface.ROTATION_90);
        assertShown(service.notchBarLeft, service.cornerTopRight, service.cornerBottomRight);
        // The expected position uses the screen size read before the first rotation.
        assertAt(service.cornerTopRight, screen.x - corner, 0);
        rotate(Surface.ROTATION_180);
        assertShown(service.notchBarBottom, service.cornerTopLeft, service.cornerTopRight);
        assertAt(service.cornerTopLeft, 0, 0);
        rotate(Surface.ROTATION_270);
        assertShown(service.notchBarRight, service.cornerTopLeft, service.cornerBottomLeft);
        assertAt(service.cornerBottomLeft, 0, screen.y - corner);

        // setApply.left controls ROTATION_90, where the bar sits on the left; switched off, that
        // rotation shows nothing.
        send("action.setApply.left", 0f);
        rotate(Surface.ROTATION_90);
        assertShown();
    }

    @Test
    public void closeStopsAndDestroyRemovesTheWindowsAndTheDisplayListener() {
        start();
        // close makes the service stop itself; the controller then destroys it, as the system
        // would.
        send("action.close", 1f);
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertShown();
        // A rotation after destroy brings no window back, so the display listener is gone.
        rotate(Surface.ROTATION_90);
        assertShown();
    }
}
