/*
 * Hands every broadcast it gets to MainActivity.autoStartOnBoot with the receiving context, and
 * never reads the intent's action.
 */
package round.screen.corner.hide.notch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the device's boot, as declared in the manifest, and hands it to autoStartOnBoot.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.autoStartOnBoot(context);
    }
}
