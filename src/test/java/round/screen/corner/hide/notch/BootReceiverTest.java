/*
 * Tests the boot path from end to end under Robolectric. Each test stores the two boot flags in
 * the default preferences and sends a boot-completed broadcast through the manifest's receiver. It
 * then runs the main looper and checks which service was started and which toast was shown.
 * Overlay permission is granted through ShadowSettings; a test that leaves it unset runs with
 * permission refused.
 */
package round.screen.corner.hide.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /** Stores the two flags, sends the boot to the app and returns the service it started. */
    private static Intent boot(boolean active, float startOnBoot) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the receiver reads exactly these values; start.on.boot
        // is a float where 1 means on and 0 means off.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("action.active", active).putFloat("start.on.boot", startOnBoot).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the work posted on the main looper, so the broadcast has been delivered and handled
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when no service was started; each call takes one start off the recorded
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void bootStartsTheOverlayWhenActiveAndStartOnBootAreOn() {
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = boot(true, 1f);
        // Both flags on and permission granted: OverlayDecor is started and a toast announces it.
        assertEquals(OverlayDecor.class.getName(), started.getComponent().getClassName());
        assertEquals("Starting Screen Corners", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootWithEitherFlagOffDoesNothing() {
        ShadowSettings.setCanDrawOverlays(true);
        // Either flag alone is not enough; both calls must find that no service was started.
        assertNull(boot(true, 0f));
        assertNull(boot(false, 1f));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void bootWithoutOverlayPermissionToastsTheMessageInstead() {
        // Both flags are on but permission is refused, so no service starts and the permission
        // message is toasted instead.
        assertNull(boot(true, 1f));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_need_draw_overlay_permission),
                ShadowToast.getTextOfLatestToast());
    }
}
