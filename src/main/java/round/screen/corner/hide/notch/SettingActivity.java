/*
 * Lets the user adjust the overlay drawn by OverlayDecor: notch height, corner size and style,
 * three apply flags, a keep-color switch and start on boot. Every value is stored in default
 * SharedPreferences as a float under the keys below. Booleans are stored as 1 or 0, and seek
 * positions as a fraction of the bar's range. onCreate restores the widgets from those floats and
 * then attaches listeners. Each click or finished drag goes through putSetting, which saves the
 * value and, when the launch intent reported the service as running, sends it to OverlayDecor with
 * the key as the intent action.
 */
package round.screen.corner.hide.notch;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

public class SettingActivity extends BaseAdActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    /**
     * Keys passed to putSetting serve both as preference names and as the intent actions sent to
     * OverlayDecor, so renaming one changes both the stored setting and the command.
     */
    public static final String KEY_APPLY_NORMAL = "action.setApply.normal";
    public static final String KEY_APPLY_LEFT = "action.setApply.left";
    public static final String KEY_APPLY_RIGHT = "action.setApply.right";
    public static final String ACTION_SET_NOTCH_HEIGHT = "action.notch.height";
    public static final String ACTION_SET_CORNER_SIZE = "action.corner.size";
    public static final String ACTION_SET_CORNER_STYLE = "action.corner.style";
    public static final String KEY_KEEP_COLOR = "action.systemIcon.keepColor";
    public static final String KEY_START_ON_BOOT = "start.on.boot";

    SeekBar notchHeightBar, cornerSizeBar;
    CheckBox normalCheckBox, leftCheckBox, rightCheckBox;
    ImageButton cornerStyleButton1, cornerStyleButton2;
    Switch keepColorSwitch, startOnBootSwitch;
    /**
     * Read from the launch intent's is.service.running extra in onStart and not checked again.
     */
    boolean serviceRunning;

    float toFraction(int v, int min, int max) {
        // Maps a seek position to 0..1. For example, progress 30 on a 0..120 bar gives 0.25.
        return (float) (v - min) / (max - min);
    }

    int fromFraction(float fraction, int min, int max) {
        // Inverse of toFraction, truncating toward zero. For example, 0.25 on 0..120 gives 30, and
        // 0.26 gives 31.2, which becomes 31.
        return (int) (min + (max - min) * fraction);
    }

    void restoreProgress(SeekBar seekBar, String key, SharedPreferences sharedPreferences) {
        float fraction = sharedPreferences.getFloat(key, -1.0f);
        // -1 marks a key that was never saved, and the bar then keeps its layout default. Saved
        // fractions lie in 0..1, so they never equal -1.
        if (fraction == -1.0f) return;

        // A minimum of 0 matches the 0 that onStopTrackingTouch passes to toFraction when the
        // value is saved.
        int min = 0;
        seekBar.setProgress(fromFraction(fraction, min, seekBar.getMax()));
    }

    void putSetting(String key, float fraction) {
        applySetting(key, fraction, true);
    }

    /**
     * Optionally stores the value and forwards it to the overlay service when it is running.
     */
    void applySetting(String key, float fraction, boolean save) {
        if (save) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences != null) {
                sharedPreferences.edit().putFloat(key, fraction).apply();
            }
        }

        System.out.println("========= isServiceRunning " + serviceRunning);

        // Without the running flag nothing is sent, and the change exists only in preferences.
        if (serviceRunning) {
            Intent intent = new Intent(this, OverlayDecor.class);
            intent.setAction(key);
            // The value is always sent under the extra name key, and the intent action says which
            // setting it belongs to.
            intent.putExtra("key", fraction);
            startService(intent);
        }
    }

    void selectCornerStyle(int selection) {

        // Any selection other than 1 highlights the second button, so a stored style of 3 would
        // display as style 2.
        ImageButton selected = selection == 1 ? cornerStyleButton1 : cornerStyleButton2;
        ImageButton unselected = selection == 1 ? cornerStyleButton2 : cornerStyleButton1;

        int gray = ContextCompat.getColor(this, R.color.gray);
        selected.setBackgroundColor(gray);
        // Clearing the other button's background keeps only one button highlighted.
        unselected.setBackground(null);
    }

    @Override
    public void onClick(View view) {
        // A checkbox or switch has already toggled when its click listener runs, so isChecked
        // gives the new state, which is sent as 1 or 0.
        if (view == normalCheckBox) {
            putSetting(KEY_APPLY_NORMAL, normalCheckBox.isChecked() ? 1.0f : 0.0f);
        } else if (view == leftCheckBox) {
            putSetting(KEY_APPLY_LEFT, leftCheckBox.isChecked() ? 1.0f : 0.0f);
        } else if (view == rightCheckBox) {
            putSetting(KEY_APPLY_RIGHT, rightCheckBox.isChecked() ? 1.0f : 0.0f);
        } else if (view == cornerStyleButton1) {
            selectCornerStyle(1);
            putSetting(ACTION_SET_CORNER_STYLE, 1.0f);
        } else if (view == cornerStyleButton2) {
            selectCornerStyle(2);
            putSetting(ACTION_SET_CORNER_STYLE, 2.0f);
        } else if (view == keepColorSwitch) {
            putSetting(KEY_KEEP_COLOR, keepColorSwitch.isChecked() ? 1.0f : 0.0f);
            System.out.println("========= on click checked " + keepColorSwitch.isChecked());
        } else if (view == startOnBootSwitch) {
            // Start on boot is only saved and is never sent to OverlayDecor.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPreferences != null) {
                sharedPreferences.edit().putFloat(KEY_START_ON_BOOT, startOnBootSwitch.isChecked() ? 1.0f : 0.0f).apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.title_setting));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must follow setContentView, because setupBannerAd looks up the banner view in this
        // layout.
        setupBannerAd();

        notchHeightBar = findViewById(R.id.seekBarNotch);
        cornerSizeBar = findViewById(R.id.seekBarCorners);
        normalCheckBox = findViewById(R.id.checkBox1);
        leftCheckBox = findViewById(R.id.checkBox2);
        rightCheckBox = findViewById(R.id.checkBox3);
        cornerStyleButton1 = findViewById(R.id.imageButton1);
        cornerStyleButton2 = findViewById(R.id.imageButton2);
        keepColorSwitch = findViewById(R.id.keepIconsColorSwitch);
        startOnBootSwitch = findViewById(R.id.switchStartOnBoot);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPreferences != null) {
            restoreProgress(notchHeightBar, ACTION_SET_NOTCH_HEIGHT, sharedPreferences);
            restoreProgress(cornerSizeBar, ACTION_SET_CORNER_SIZE, sharedPreferences);

            // An apply flag that was never saved reads as -1, which is nonzero, so all three boxes
            // start checked on first run.
            boolean normal = sharedPreferences.getFloat(KEY_APPLY_NORMAL, -1.0f) != 0;
            boolean left = sharedPreferences.getFloat(KEY_APPLY_LEFT, -1.0f) != 0;
            boolean right = sharedPreferences.getFloat(KEY_APPLY_RIGHT, -1.0f) != 0;

            normalCheckBox.setChecked(normal);
            leftCheckBox.setChecked(left);
            rightCheckBox.setChecked(right);

            // Style defaults to 1 when unsaved. The cast truncates the float, so a saved 2.0 gives
            // 2.
            int selected = (int) sharedPreferences.getFloat(ACTION_SET_CORNER_STYLE, 1.0f);
            selectCornerStyle(selected);

            // Unlike the apply flags, these default to 0, so both switches start off on first run.
            boolean keepColors = sharedPreferences.getFloat(KEY_KEEP_COLOR, 0.0f) != 0;
            keepColorSwitch.setChecked(keepColors);

            boolean startOnBoot = sharedPreferences.getFloat(KEY_START_ON_BOOT, 0.0f) != 0;
            startOnBootSwitch.setChecked(startOnBoot);
        }

        notchHeightBar.setOnSeekBarChangeListener(this);
        cornerSizeBar.setOnSeekBarChangeListener(this);
        normalCheckBox.setOnClickListener(this);
        leftCheckBox.setOnClickListener(this);
        rightCheckBox.setOnClickListener(this);

        cornerStyleButton1.setOnClickListener(this);
        cornerStyleButton2.setOnClickListener(this);
        keepColorSwitch.setOnClickListener(this);
        startOnBootSwitch.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_privacy_policy) {
            // Opens the privacy policy page in whatever app handles the view intent. The
            // superclass result is still returned afterwards.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy/"));
            startActivity(i);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = getIntent();
        if (intent != null) {
            // If the extra is absent, the flag becomes false and settings are only saved.
            serviceRunning = intent.getBooleanExtra("is.service.running", false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The fraction is relative to the bar's own max. For example, progress 50 of 200 is stored
        // as 0.25, and restoreProgress scales it back against the current max.
        float fraction = toFraction(seekBar.getProgress(), 0, seekBar.getMax());
        String action;
        if (seekBar == notchHeightBar) {
            action = ACTION_SET_NOTCH_HEIGHT;
        } else if (seekBar == cornerSizeBar) {
            action = ACTION_SET_CORNER_SIZE;
        } else {
            // Any other bar is ignored and nothing is saved.
            return;
        }
        putSetting(action, fraction);
    }
}
