/*
 * Starts the app as a launcher would. It resolves the manifest's launch intent and builds that
 * activity under Robolectric with native graphics. It then prints every visible text and draws the
 * window, plus any dialog that is showing, into a PNG. MainActivityTest reuses launch(), so the
 * state this leaves is where those tests begin.
 */
package round.screen.corner.hide.notch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The host's part: starts the app as a launcher does, prints what the screen shows and writes it
 * to target/screen.png. Run it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Starts the launcher activity of the manifest, as the launcher does. */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is null if the manifest declares no launcher activity, and the next line then
        // throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the window is laid out and has a size before it is drawn.
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        // Flushes the work posted during startup, so the screen has settled when the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /**
     * Walks the tree depth first and prints each non-empty text in brackets, for example [Start].
     * A view that is not VISIBLE is skipped together with all its children.
     */
    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        // The bitmap takes the decor view's size, which is only non-zero because setup() laid the
        // window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            View window = dialog.getWindow().getDecorView();
            printTexts(window);
            // Darkens everything drawn so far with black at alpha 0x80 out of 0xFF, so the dialog
            // stands out on top.
            canvas.drawARGB(0x80, 0, 0, 0);
            // Centers the dialog; on a 320 px wide screen, a 280 px wide dialog starts at (320 -
            // 280) / 2 = 20.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory, and the target folder must already exist,
        // as it does after a Maven build; try-with-resources closes the stream even if compress
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
