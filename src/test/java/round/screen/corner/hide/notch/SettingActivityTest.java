/*
 * Opens SettingActivity with the is.service.running extra and checks that each control shows its
 * stored value. A changed control writes a float into the default preferences. Only while the
 * service is said to be running is the change also sent to OverlayDecor, as a command whose action
 * is the key and whose key extra is the value. Every setting is stored as a float: 1 for on and 0
 * for off, fractions for the two sizes, and 2 for the second corner style.
 */
package round.screen.corner.hide.notch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Opens the screen as MainActivity's Settings button does. */
    private static SettingActivity open(boolean serviceRunning) {
        // This extra alone tells the screen whether to forward each change to the service.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)
                .putExtra("is.service.running", serviceRunning);
        // setup() brings the activity to resumed and visible, so its views are laid out and can be
        // touched.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static int progress(Activity activity, int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /** The chosen style's button is gray and the other has no background. */
    private static void assertStyle(Activity activity, int chosen, int other) {
        // The chosen button's background must be a ColorDrawable, and its color is compared as a
        // resolved int.
        int gray = activity.getColor(R.color.gray);
        assertEquals(gray, ((ColorDrawable) activity.findViewById(chosen).getBackground()).getColor());
        assertNull(activity.findViewById(other).getBackground());
    }

    private static Intent nextServiceIntent() {
        // Gives null when no service was started; each call takes one start off the queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void opensWithTitleUpBannerAndEveryStoredValue() {
        // Keys are the activity's own constants, and every value is a float, booleans included.
        prefs().edit().putFloat(SettingActivity.ACTION_SET_NOTCH_HEIGHT, 0.25f)
                .putFloat(SettingActivity.ACTION_SET_CORNER_SIZE, 0.75f)
                .putFloat(SettingActivity.KEY_APPLY_NORMAL, 0f).putFloat(SettingActivity.KEY_APPLY_LEFT, 1f)
                .putFloat(SettingActivity.ACTION_SET_CORNER_STYLE, 2f)
                .putFloat(SettingActivity.KEY_KEEP_COLOR, 1f).putFloat(SettingActivity.KEY_START_ON_BOOT, 1f)
                .commit();
        SettingActivity activity = open(false);

        assertEquals(activity.getString(R.string.title_setting), activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        // Progress is the stored fraction times the bar's maximum of 100, so 0.25 gives 25.
        assertEquals(25, progress(activity, R.id.seekBarNotch));
        assertEquals(75, progress(activity, R.id.seekBarCorners));
        // checkBox1 reflects apply.normal (stored 0) and checkBox2 reflects apply.left (stored 1);
        // checkBox3 has nothing stored and defaults to checked.
        assertFalse(checked(activity, R.id.checkBox1));
        assertTrue(checked(activity, R.id.checkBox2));
        assertTrue(checked(activity, R.id.checkBox3));
        // A stored style of 2 selects imageButton2.
        assertStyle(activity, R.id.imageButton2, R.id.imageButton1);
        assertTrue(checked(activity, R.id.keepIconsColorSwitch));
        assertTrue(checked(activity, R.id.switchStartOnBoot));

        // The up arrow arrives as android.R.id.home and finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensWithDefaultsWhenNothingIsStored() {
        SettingActivity activity = open(false);
        // The layout's progress is the service's own default fraction, 0.5.
        assertEquals(50, progress(activity, R.id.seekBarNotch));
        assertEquals(50, progress(activity, R.id.seekBarCorners));
        // All three rotation boxes default to on.
        assertTrue(checked(activity, R.id.checkBox1) && checked(activity, R.id.checkBox2)
                && checked(activity, R.id.checkBox3));
        assertStyle(activity, R.id.imageButton1, R.id.imageButton2);
        // Both switches default to off.
        assertFalse(checked(activity, R.id.keepIconsColorSwitch) || checked(activity, R.id.switchStartOnBoot));
    }

    @Test
    public void controlsAreStoredAndForwardedWhileTheServiceRuns() {
        SettingActivity activity = open(true);
        CheckBox left = activity.findViewById(R.id.checkBox2);
        // Unchecking stores 0 and, because the service is running, also sends it.
        left.performClick();
        assertEquals(0f, prefs().getFloat(SettingActivity.KEY_APPLY_LEFT, -1f), 0f);
        Intent sent = nextServiceIntent();
        assertEquals(OverlayDecor.class.getName(), sent.getComponent().getClassName());
        // The command's action is the preference key itself.
        assertEquals(SettingActivity.KEY_APPLY_LEFT, sent.getAction());
        assertEquals(0f, sent.getFloatExtra("key", -1f), 0f);

        activity.findViewById(R.id.imageButton2).performClick();
        assertStyle(activity, R.id.imageButton2, R.id.imageButton1);
        assertEquals(2f, prefs().getFloat(SettingActivity.ACTION_SET_CORNER_STYLE, -1f), 0f);
        assertEquals(2f, nextServiceIntent().getFloatExtra("key", -1f), 0f);

        // Start-on-boot is only stored.
        activity.findViewById(R.id.switchStartOnBoot).performClick();
        assertEquals(1f, prefs().getFloat(SettingActivity.KEY_START_ON_BOOT, -1f), 0f);
        assertNull(nextServiceIntent());
    }

    @Test
    public void controlsAreOnlyStoredWhenTheServiceIsNotRunning() {
        SettingActivity activity = open(false);
        // The service is not running, so the change is stored but no service is started.
        activity.findViewById(R.id.keepIconsColorSwitch).performClick();
        assertEquals(1f, prefs().getFloat(SettingActivity.KEY_KEEP_COLOR, -1f), 0f);
        assertNull(nextServiceIntent());
    }

    @Test
    public void seekBarDragEndStoresItsFraction() {
        SettingActivity activity = open(true);
        SeekBar corners = activity.findViewById(R.id.seekBarCorners);
        // With a maximum of 120, the stored value is progress divided by max. A touch a quarter of
        // the way along gives progress 30, stored as 30 / 120 = 0.25.
        corners.setMax(120);
        long now = SystemClock.uptimeMillis();
        // x lies a quarter of the track width in from the left padding.
        float x = corners.getPaddingLeft() + (corners.getWidth() - corners.getPaddingLeft() - corners.getPaddingRight()) / 4f;
        corners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Touch down stores nothing; the value is written only when the drag ends.
        assertEquals(-1f, prefs().getFloat(SettingActivity.ACTION_SET_CORNER_SIZE, -1f), 0f);
        corners.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));

        assertEquals(30, corners.getProgress());
        assertEquals(0.25f, prefs().getFloat(SettingActivity.ACTION_SET_CORNER_SIZE, -1f), 0f);
        Intent sent = nextServiceIntent();
        assertEquals(SettingActivity.ACTION_SET_CORNER_SIZE, sent.getAction());
        assertEquals(0.25f, sent.getFloatExtra("key", -1f), 0f);
    }

    @Test
    public void privacyPolicyItemOpensItsPage() {
        SettingActivity activity = open(false);
        // The privacy item must be visible before clicking it can mean anything.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_privacy_policy).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app-site.example/privacy/", opened.getDataString());
    }
}
