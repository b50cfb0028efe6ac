/*
 * Runs a foreground service that draws rounded-corner images and a notch bar as untouchable
 * overlay windows over the whole screen. onStartCommand either loads every setting from default
 * shared preferences or applies the single setting named by the intent action, with its value in
 * the float extra "key". A display listener calls updateRotation, which rebuilds the overlay for
 * the new rotation. The state they share is the current rotation, the added bar in currentBar, the
 * scaled sizes notchSize and cornerCurrentSize, and the paused and per-rotation flags; showOverlay
 * and hideAll add and remove windows from that state. While a bar is shown it carries two corners
 * itself, so only the two corner windows on the opposite side are added.
 */
package round.screen.corner.hide.notch;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class OverlayDecor extends Service {
    // not focusable, not touchable, laid out over the full screen
    private final static int BASE_FLAGS = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
    /**
     * Used only by the top bar: it is created with these flags, and getBarLayoutParams switches it
     * between these and BASE_FLAGS according to keepColor.
     */
    private final static int DIM_FLAGS = BASE_FLAGS | WindowManager.LayoutParams.FLAG_DIM_BEHIND;

    /**
     * Set lazily by the first buildNotification call and reused for every later notification.
     */
    private String channelId;
    private Display display;
    WindowManager windowManager;
    DisplayManager.DisplayListener displayListener;
    DisplayManager displayManager;
    NotificationManager notificationManager;
    /**
     * On versions before O no channel is created and the id is returned as is. From O on, it
     * registers a low-importance channel named after the app.
     */
    private String createChannel(String channelId, String appName){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return channelId;
        NotificationChannel notificationChannel = new NotificationChannel(channelId, appName, NotificationManager.IMPORTANCE_LOW);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Read by getBarLayoutParams when the top bar is added. Changing it only takes effect after
     * the bar is removed and added again, which setKeepColor does.
     */
    private boolean keepColor;
    View cornerTopLeft, cornerTopRight, cornerBottomLeft, cornerBottomRight, notchBarTop, notchBarLeft, notchBarRight, notchBarBottom;
    /**
     * Full corner size in pixels from resources. It is the fixed size of each corner window and
     * the offset used to place windows against the right and bottom edges.
     */
    private int cornerSize;
    /**
     * Scaled corner image size. A value of zero or less means the corners are hidden, both as
     * windows and inside the bar.
     */
    private int cornerCurrentSize;
    /**
     * topBarHeight is the fixed thickness of each bar window, notchSize is the scaled thickness of
     * the bar image inside it (zero or less means no bar), and notchHeightMax is the full size
     * that notchSize is scaled from.
     */
    private int topBarHeight, notchSize, notchHeightMax;


    /**
     * Per-rotation switches checked by isRotationEnabled: applyNormal covers rotations 0 and 180,
     * applyLeft covers 90 and applyRight covers 270.
     */
    boolean applyNormal = true;
    boolean applyLeft = true;
    boolean applyRight = true;
    /**
     * While true, updateRotation records the new rotation but adds no windows.
     */
    private boolean paused = false;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The service is moved to the foreground with notification id 1 before any window is
        // added. setPaused later reposts under the same id to replace it.
        Notification notification = buildNotification();
        startForeground(1, notification);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        // All eight views are inflated once here and then added to and removed from the window
        // manager repeatedly. Every window is built from the same view objects.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        cornerTopLeft = layoutInflater.inflate(R.layout.corner_top_left, null);
        cornerTopRight = layoutInflater.inflate(R.layout.corner_top_right, null);
        cornerBottomLeft = layoutInflater.inflate(R.layout.corner_bottom_left, null);
        cornerBottomRight = layoutInflater.inflate(R.layout.corner_bottom_right, null);
        notchBarTop = layoutInflater.inflate(R.layout.notch_bar_top, null);
        notchBarLeft = layoutInflater.inflate(R.layout.notch_bar_left, null);
        notchBarRight = layoutInflater.inflate(R.layout.notch_bar_right, null);
        notchBarBottom = layoutInflater.inflate(R.layout.notch_bar_bottom, null);

        // TYPE_APPLICATION_OVERLAY exists only from O on, so older versions use TYPE_PHONE.
        int windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }
        cornerSize = getResources().getDimensionPixelSize(R.dimen.corner_size_max);
        // Every corner window uses LEFT|TOP gravity, so its x and y are absolute offsets from the
        // top-left of the screen. The top-left window keeps the default 0,0, and updateCorners
        // sets the other three.
        cornerTopLeftParams = new WindowManager.LayoutParams(cornerSize, cornerSize, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        cornerTopLeftParams.gravity = Gravity.LEFT | Gravity.TOP;
        cornerTopRightParams = new WindowManager.LayoutParams(cornerSize, cornerSize, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        cornerTopRightParams.gravity = Gravity.LEFT | Gravity.TOP;
        cornerBottomLeftParams = new WindowManager.LayoutParams(cornerSize, cornerSize, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        cornerBottomLeftParams.gravity = Gravity.LEFT | Gravity.TOP;
        cornerBottomRightParams = new WindowManager.LayoutParams(cornerSize, cornerSize, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        cornerBottomRightParams.gravity = Gravity.LEFT | Gravity.TOP;

        topBarHeight = getResources().getDimensionPixelSize(R.dimen.top_bar_height_max); // 最大尺寸
        // The top and bottom bars span the full width and the left and right bars span the full
        // height. Each is topBarHeight thick, and resizeBar shrinks only the image inside.
        notchBarTopParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, topBarHeight, windowType, DIM_FLAGS, PixelFormat.TRANSLUCENT);
        notchBarTopParams.gravity = Gravity.TOP;
        notchBarLeftParams = new WindowManager.LayoutParams(topBarHeight, WindowManager.LayoutParams.MATCH_PARENT, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        notchBarLeftParams.gravity = Gravity.LEFT;
        notchBarRightParams = new WindowManager.LayoutParams(topBarHeight, WindowManager.LayoutParams.MATCH_PARENT, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        notchBarRightParams.gravity = Gravity.RIGHT;
        notchBarBottomParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, topBarHeight, windowType, BASE_FLAGS, PixelFormat.TRANSLUCENT);
        notchBarBottomParams.gravity = Gravity.BOTTOM;

        notchHeightMax = getResources().getDimensionPixelSize(R.dimen.notch_height_max);


        // Must run before any updateCorners call, because the corner positions are computed from
        // screenSize.
        updateScreenSize();

        // Only onDisplayChanged acts. The other callbacks just log.
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Log.i("sc", "Display #" + displayId + " added.");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Log.i("sc", "Display #" + displayId + " changed.");
                updateRotation();
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Log.i("sc", "Display #" + displayId + " removed.");
            }
        };
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // The Handler is created in onCreate, so callbacks arrive on the thread that runs the
        // service's lifecycle methods.
        displayManager.registerDisplayListener(displayListener, new Handler());

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the corners and the bar before the listener is unregistered, so no overlay
        // window outlives the service.
        hideAll();
        if(displayManager != null){
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    /**
     * Puts the same drawable into the four corner windows and into both corner images (imageView1
     * and imageView2) of each of the four bars, so each bar shows matching corners on its own
     * side.
     */
    private void applyIcon(Drawable drawable){

        ((ImageView)cornerTopLeft.findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)cornerTopRight.findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)cornerBottomLeft.findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)cornerBottomRight.findViewById(R.id.image1)).setImageDrawable(drawable);

        ((ImageView)notchBarTop.findViewById(R.id.imageView1).findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)notchBarTop.findViewById(R.id.imageView2).findViewById(R.id.image1)).setImageDrawable(drawable);

        ((ImageView)notchBarLeft.findViewById(R.id.imageView1).findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)notchBarLeft.findViewById(R.id.imageView2).findViewById(R.id.image1)).setImageDrawable(drawable);

        ((ImageView)notchBarBottom.findViewById(R.id.imageView1).findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)notchBarBottom.findViewById(R.id.imageView2).findViewById(R.id.image1)).setImageDrawable(drawable);

        ((ImageView)notchBarRight.findViewById(R.id.imageView1).findViewById(R.id.image1)).setImageDrawable(drawable);
        ((ImageView)notchBarRight.findViewById(R.id.imageView2).findViewById(R.id.image1)).setImageDrawable(drawable);

    }
    /**
     * The bar view currently added to the window manager, or null when none is. updateCorners
     * reads it to decide which corner windows to add.
     */
    View currentBar;
    /**
     * Rotations 0 and 180 share applyNormal. Any other value, including the initial -100, returns
     * false.
     */
    private boolean isRotationEnabled(int rotation){
        if(rotation == Surface.ROTATION_0 && applyNormal){
            return true;
        } else if(rotation == Surface.ROTATION_90 && applyLeft){
            return true;
        } else if(rotation == Surface.ROTATION_270 && applyRight){
            return true;
        } else if(rotation == Surface.ROTATION_180 && applyNormal){
            return true;
        } else {
            return false;
        }
    }

    /**
     * A style of 1 selects corner1, and every other value selects corner2.
     */
    private void setCornerStyle(int style){
        applyIcon(ContextCompat.getDrawable(this, style == 1 ? R.drawable.corner1 : R.drawable.corner2));
    }

    /**
     * Maps currentBar to its own params and returns null if no bar matches. Only the top bar's
     * flags are rewritten here: with keepColor it gets DIM_FLAGS and a tiny non-zero dimAmount,
     * otherwise BASE_FLAGS with no dim. The other bars keep the flags set in onCreate.
     */
    private WindowManager.LayoutParams getBarLayoutParams(){
        WindowManager.LayoutParams currentBarParams = null;
        if(currentBar==notchBarTop){
            currentBarParams = notchBarTopParams;
        } else if(currentBar==notchBarLeft){
            currentBarParams = notchBarLeftParams;
        } else if(currentBar==notchBarRight){
            currentBarParams = notchBarRightParams;
        } else if(currentBar==notchBarBottom){
            currentBarParams = notchBarBottomParams;
        }
        if(notchBarTopParams==currentBarParams) {
            if(keepColor){
                notchBarTopParams.flags = DIM_FLAGS;
                notchBarTopParams.dimAmount = 0.000000001f;
            } else {
                notchBarTopParams.flags = BASE_FLAGS;
                notchBarTopParams.dimAmount = 0f;
            }
        }
        return currentBarParams;
    }

    /**
     * When a bar is shown, the whole overlay is removed and shown again, so the top bar is added
     * with the flags that match the new value.
     */
    private void setKeepColor(boolean keepColor) {
        System.out.println("========= keep " + keepColor);
        this.keepColor = keepColor;
        if(currentBar==null) return;
        System.out.println("========= keep2 " + keepColor);
        showOverlay(false);
        showOverlay(true);
    }

    /**
     * Tapping the notification opens MainActivity in a new task. The single action button sends
     * action.pause or action.resume back to this service with key 1.0f, and onStartCommand turns
     * that value into a forced setPaused.
     */
    protected Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Intent pause = new Intent(this, OverlayDecor.class);
        pause.setAction("action.pause");
        pause.putExtra("key", 1.0f);
        Intent resume = new Intent(this, OverlayDecor.class);
        resume.setAction("action.resume");
        resume.putExtra("key", 1.0f);
        // The channel is created on the first call only.
        if(channelId==null) {
            String packageName = getPackageName();
            channelId = createChannel(packageName, getString(R.string.app_name));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText("Touch to open");
        builder.setOngoing(true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        builder.setSmallIcon(R.drawable.ic_small);

        String actionTitle;
        PendingIntent pendingIntent;
        // The label and target follow the current paused state, so setPaused must change paused
        // before rebuilding this notification.
        if(paused) {
            actionTitle = "Resume";
            pendingIntent = PendingIntent.getService(this, 0, resume, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            actionTitle = "Pause";
            pendingIntent = PendingIntent.getService(this, 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.addAction(R.drawable.ic_small, actionTitle, pendingIntent);
        return builder.build();
    }

    /**
     * The size is a fraction of cornerSize: with cornerSize 100 px and value 0.5 the images become
     * 50 px. A value of zero or less removes the corner windows and hides the bar's corners; a
     * positive value resizes every corner image.
     */
    void setCornerSize(float value){
        cornerCurrentSize = (int) (cornerSize*value);
        if(value <= 0){
            // Disposing also hides the corner_area of the current bar, so no corner remains
            // visible anywhere.
            updateCorners(true);
        } else {
            resizeCorner(cornerTopLeft, cornerCurrentSize);
            resizeCorner(cornerTopRight, cornerCurrentSize);
            resizeCorner(cornerBottomLeft, cornerCurrentSize);
            resizeCorner(cornerBottomRight, cornerCurrentSize);

            // Each bar holds its two corner images as the first two children of its corner_area
            // frame.
            FrameLayout frameLayout = notchBarTop.findViewById(R.id.corner_area);
            resizeCorner(frameLayout.getChildAt(0), cornerCurrentSize);
            resizeCorner(frameLayout.getChildAt(1), cornerCurrentSize);

            frameLayout = notchBarBottom.findViewById(R.id.corner_area);
            resizeCorner(frameLayout.getChildAt(0), cornerCurrentSize);
            resizeCorner(frameLayout.getChildAt(1), cornerCurrentSize);

            frameLayout = notchBarLeft.findViewById(R.id.corner_area);
            resizeCorner(frameLayout.getChildAt(0), cornerCurrentSize);
            resizeCorner(frameLayout.getChildAt(1), cornerCurrentSize);

            frameLayout = notchBarRight.findViewById(R.id.corner_area);
            resizeCorner(frameLayout.getChildAt(0), cornerCurrentSize);
            resizeCorner(frameLayout.getChildAt(1), cornerCurrentSize);

            // Corner windows are added only when the current rotation is enabled. The window size
            // stays cornerSize, and only the image inside changes.
            if(isRotationEnabled(rotation)) {
                updateCorners(false);
            }
        }
    }

    /**
     * Rotation 0 picks the top bar, 90 the left bar, 180 the bottom bar and 270 the right bar. Any
     * other value falls back to the top bar.
     */
    void showBar(int rotation){
        View bar;
        // A notch size of zero or less means no bar. The shown bar is removed so the corners fall
        // back to four windows.
        if(notchSize <= 0){
            removeBar(true);
            return ;
        }
        if(rotation == Surface.ROTATION_0) bar = notchBarTop;
        else if(rotation == Surface.ROTATION_90) bar = notchBarLeft;
        else if(rotation == Surface.ROTATION_180) bar = notchBarBottom;
        else if(rotation == Surface.ROTATION_270) bar = notchBarRight;
        else bar = notchBarTop;

        // currentBar is set before the add is attempted, so it stays set even if addView throws.
        currentBar = bar;
        try {
            windowManager.addView(currentBar, getBarLayoutParams());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from the window manager are printed and swallowed, so removing a view that is not
     * shown does not stop the caller.
     */
    void removeView(View v){
        try {
            windowManager.removeView(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only the image1 child of the given view. The enclosing window keeps its size.
     */
    void resizeCorner(View v, int size){
        ImageView corner = v.findViewById(R.id.image1);
        ViewGroup.LayoutParams lp = corner.getLayoutParams();
        lp.width = size;
        lp.height = size;
        corner.setLayoutParams(lp);
    }

    /**
     * Like removeView, this prints failures instead of throwing them, so a sequence of adds
     * continues past one that fails.
     */
    void addView(View v, ViewGroup.LayoutParams p){
        try {
            windowManager.addView(v, p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("WrongConstant")
    void setApplyNormal(boolean apply){
        // Repeated values are ignored. A new value changes the windows only when the current
        // rotation is 0 or 180, the rotations this flag controls.
        if(apply == applyNormal) return;
        applyNormal = apply;
        if(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180) return;
        showOverlay(apply);
    }




    void setPaused(boolean pause, boolean force){
        System.out.println("========= pause 1 " + pause + " " + paused + " " + force);
        // Returns early only when the state is unchanged and nothing forces it. force=true always
        // reapplies.
        if(pause==paused && !force) return;
        System.out.println("========= pause 2");
        paused = pause;
        // When unpausing, the overlay is shown only if the current rotation is enabled. Pausing
        // hides every window.
        showOverlay(!pause && isRotationEnabled(rotation));
        // The notification is rebuilt after paused changes, so its button flips between Pause and
        // Resume. It is posted under id 1, replacing the foreground notification.
        Notification notification = buildNotification();
        NotificationManagerCompat.from(this).notify(1, notification);
    }

    void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as -1, which counts as enabled. Only a stored 0 disables a rotation.
        applyNormal = sp.getFloat("action.setApply.normal",-1f)!=0f;
        applyLeft = sp.getFloat("action.setApply.left",-1f)!=0f;
        applyRight = sp.getFloat("action.setApply.right",-1f)!=0f;
        // keepColor defaults to off, and it is read before the bar is shown so getBarLayoutParams
        // already sees it.
        keepColor = sp.getFloat("action.systemIcon.keepColor",0f)!=0f;
        float v = sp.getFloat("action.notch.height",0.5f); // 初始
        // A stored notch height of 0 removes the bar without re-adding the corners, because
        // setCornerSize below adds them.
        if(v==0) removeBar(false);
        else setNotchHeight(v);
        // Corner size is applied after the notch height, so updateCorners already sees the shown
        // bar and adds only the two opposite corner windows.
        setCornerSize(sp.getFloat("action.corner.size",0.5f));
        setCornerStyle((int)sp.getFloat("action.corner.style",1.0f));
    }
    /**
     * notchSize is a fraction of notchHeightMax: with a maximum of 80 px and value 0.5 it becomes
     * 40 px. Zero or less removes the bar and re-adds the four corner windows if corners are
     * enabled.
     */
    void setNotchHeight(float value){
        notchSize = (int) (notchHeightMax*value);
        if(value <= 0) {
            removeBar(true);
        } else {
            resizeBar(notchBarTop, notchSize);
            resizeBar(notchBarBottom, notchSize);
            resizeBar(notchBarLeft, notchSize);
            resizeBar(notchBarRight, notchSize);
            System.out.println("========= is apply " + isRotationEnabled(rotation) +  " " + rotation + " " + applyNormal);
            // The bar is added only when the current rotation is enabled. Its corner_area is then
            // shown or hidden to match whether corners are enabled.
            if(isRotationEnabled(rotation)) {
                showBar(rotation);
                if(currentBar!=null) {
                    FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                    frameLayout.setVisibility(cornerCurrentSize>0? View.VISIBLE : View.GONE);
                }
            }
        }
    }
    /**
     * Each bar image spans its bar along one axis, so only the other dimension is set to size.
     * That is the width for the left and right bars and the height for the top and bottom bars,
     * assuming the layouts use MATCH_PARENT for the spanning axis.
     */
    void resizeBar(View view, int size){
        View bar = view.findViewById(R.id.bar1);
        ViewGroup.LayoutParams lp = bar.getLayoutParams();
        if(lp.width!=ViewGroup.LayoutParams.MATCH_PARENT) lp.width = size;
        else if(lp.height!=ViewGroup.LayoutParams.MATCH_PARENT) lp.height = size;
        bar.setLayoutParams(lp);
    }

    @SuppressLint("WrongConstant")
    void setApplyLeft(boolean apply){
        if(apply == applyLeft) return;
        applyLeft = apply;
        // Applies only while the display is at rotation 90.
        if(rotation != Surface.ROTATION_90) return;
        showOverlay(apply);
    }


    /**
     * Starts at -100, which matches no Surface rotation, so the first comparison in updateRotation
     * always sees a change.
     */
    private int rotation = -100;
    void updateRotation(){
        // The screen size is refreshed before the rotation check, so it is current even when the
        // rotation turns out unchanged.
        updateScreenSize();

        int newRotation = display.getRotation();
        if(newRotation == rotation) return;
        rotation = newRotation;
        // While paused, the new rotation is stored but nothing is drawn. A later setPaused(false,
        // …) shows the overlay for it.
        if(paused) return;
        // Every window is removed first, so the bar and corners are rebuilt for the new rotation
        // and screen size.
        hideAll();
        if(isRotationEnabled(rotation)){
            showOverlay(true);
        }

    }

    @SuppressLint("WrongConstant")
    void setApplyRight(boolean apply){
        if(apply == applyRight) return;
        applyRight = apply;
        // Applies only while the display is at rotation 270.
        if(rotation != Surface.ROTATION_270) return;
        showOverlay(apply);
    }

    private Point screenSize = new Point();
    WindowManager.LayoutParams cornerTopLeftParams, cornerTopRightParams, cornerBottomLeftParams, cornerBottomRightParams,
            notchBarTopParams, notchBarLeftParams, notchBarRightParams, notchBarBottomParams;

    void hideAll(){
        // Corners are removed first, while currentBar is still set, so the bar's corner_area is
        // hidden too. removeBar(false) then removes the bar without adding corners back.
        updateCorners(true);
        removeBar(false);
    }
    /**
     * With dispose true, the corner windows are removed and the bar's corners are hidden.
     * Otherwise the corners are placed for the current state: four windows when there is no bar,
     * or the bar's own corners plus the two windows on the opposite side. All failures are printed
     * and swallowed.
     */
    void updateCorners(boolean dispose){
        try {
            System.out.println("======= remove corner " + dispose);
            if (dispose) {
                if(currentBar!=null) {
                    FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                    frameLayout.setVisibility(View.GONE);
                }
                removeView(cornerTopLeft);
                removeView(cornerTopRight);
                removeView(cornerBottomLeft);
                removeView(cornerBottomRight);
            } else {
                if(notchSize <= 0 || currentBar==null){
                    // Right and bottom windows sit cornerSize in from the edges. For a 1080 x 2340
                    // screen with cornerSize 100, top-right goes to x 980 and bottom-left to y
                    // 2240.
                    cornerTopRightParams.x = screenSize.x - cornerSize;
                    cornerTopRightParams.y = 0;
                    cornerBottomLeftParams.x = 0;
                    cornerBottomLeftParams.y = screenSize.y - cornerSize;
                    cornerBottomRightParams.x = screenSize.x - cornerSize;
                    cornerBottomRightParams.y = screenSize.y - cornerSize;
                    addView(cornerTopLeft, cornerTopLeftParams);
                    addView(cornerTopRight, cornerTopRightParams);
                    addView(cornerBottomLeft, cornerBottomLeftParams);
                    addView(cornerBottomRight, cornerBottomRightParams);

                    // if the right corners end up past the screen edge, move them back inside
                    cornerTopRight.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            cornerTopRight.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            int[] location = new int[2];
                            cornerTopRight.getLocationOnScreen(location);
                            if(location[0] + cornerSize > screenSize.x){
                                removeView(cornerTopRight);
                                removeView(cornerBottomRight);
                                int left = screenSize.x - cornerSize - (location[0] + cornerSize - screenSize.x);
                                cornerTopRightParams.x = left;
                                cornerBottomRightParams.x = left;
                                addView(cornerTopRight, cornerTopRightParams);
                                addView(cornerBottomRight, cornerBottomRightParams);
                            }

                        }
                    });
                } else {
                    // A top bar already draws the top corners, so only the bottom two windows are
                    // added.
                    if(currentBar==notchBarTop){
                        cornerBottomLeftParams.x = 0;
                        cornerBottomLeftParams.y = screenSize.y - cornerSize;
                        cornerBottomRightParams.x = screenSize.x - cornerSize;
                        cornerBottomRightParams.y = screenSize.y - cornerSize;
                        FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                        frameLayout.setVisibility(View.VISIBLE);
                        addView(cornerBottomLeft, cornerBottomLeftParams);
                        addView(cornerBottomRight, cornerBottomRightParams);
                    } else if(currentBar==notchBarLeft){
                        cornerTopRightParams.x = screenSize.x - cornerSize;
                        cornerTopRightParams.y = 0;
                        cornerBottomRightParams.x = screenSize.x - cornerSize;
                        cornerBottomRightParams.y = screenSize.y - cornerSize;
                        FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                        frameLayout.setVisibility(View.VISIBLE);
                        addView(cornerTopRight, cornerTopRightParams);
                        addView(cornerBottomRight, cornerBottomRightParams);
                    } else if(currentBar==notchBarRight){
                        cornerBottomLeftParams.x = 0;
                        cornerBottomLeftParams.y = screenSize.y - cornerSize;
                        FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                        frameLayout.setVisibility(View.VISIBLE);
                        addView(cornerTopLeft, cornerTopLeftParams);
                        addView(cornerBottomLeft, cornerBottomLeftParams);
                    } else if(currentBar==notchBarBottom){
                        cornerTopRightParams.x = screenSize.x - cornerSize;
                        cornerTopRightParams.y = 0;
                        FrameLayout frameLayout = currentBar.findViewById(R.id.corner_area);
                        frameLayout.setVisibility(View.VISIBLE);
                        addView(cornerTopLeft, cornerTopLeftParams);
                        addView(cornerTopRight, cornerTopRightParams);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private DisplayMetrics displayMetrics = new DisplayMetrics();
    void updateScreenSize(){
        // getRealMetrics reports the full display including system bars, which matches the
        // full-screen layout flags of the windows.
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        screenSize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
    /**
     * Does nothing without a bar. currentBar is cleared even if removal fails. With updateCorners
     * true and corners enabled, the four-window corner layout is added, since there is no bar any
     * more.
     */
    void removeBar(boolean updateCorners){
        if(currentBar==null) return;
        try {
            windowManager.removeView(currentBar);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentBar = null;
        if(updateCorners && cornerCurrentSize>0) {
            updateCorners(false);
        }
    }
    /**
     * Showing adds the bar first when notchSize is positive, so updateCorners sees it. Corners are
     * then added, or removed if their size is zero or less. Hiding removes everything through
     * hideAll.
     */
    void showOverlay(boolean show){
        if(show){
            if(notchSize > 0){
                showBar(rotation);
            }
            updateCorners(cornerCurrentSize<=0);
        }else {
            hideAll();
        }
    }
    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The rotation is read on every command, so settings applied here use the display's
        // current orientation even before the listener has fired.
        rotation = display.getRotation();
        String cmd = null;
        float value = -1f;
        if(intent!=null){
            cmd = intent.getAction();
            value = intent.getFloatExtra("key", -1f);
            System.out.println("========= cmd " + cmd + " " + value);
        }
        // A null intent, a missing action or a missing "key" extra (read as -1) all reload every
        // setting from preferences.
        if(cmd == null || value == -1f){
            loadPreferences();
        } else {
            if(cmd.equals("action.close")){
                // Stopping the service leads to onDestroy, which removes every window and
                // unregisters the display listener.
                stopSelf();
            }else if(cmd.equals("action.setApply.normal")){
                // Every settings action first unpauses. If the service was paused, this shows the
                // overlay and reposts the notification before the new value is applied.
                setPaused(false, false);
                setApplyNormal(value!=0f);
            }else if(cmd.equals("action.setApply.left")){
                setPaused(false, false);
                setApplyLeft(value!=0f);
            }else if(cmd.equals("action.setApply.right")){
                setPaused(false, false);
                setApplyRight(value!=0f);
            }else if(cmd.equals("action.notch.height")){
                setPaused(false, false);
                setNotchHeight(value);
            }else if(cmd.equals("action.corner.size")){
                setPaused(false, false);
                setCornerSize(value);
            }else if(cmd.equals("action.systemIcon.keepColor")){
                setPaused(false, false);
                setKeepColor(value!=0f);
            }else if(cmd.equals("action.corner.style")){
                setPaused(false, false);
                setCornerStyle((int) value);
            }else if(cmd.equals("action.pause")){
                // The notification buttons send 1.0f, which sets force. That forces setPaused to
                // reapply the overlay and repost the notification even when the paused state is
                // unchanged.
                setPaused(true, value==1f);
            }else if(cmd.equals("action.resume")){
                setPaused(false, value==1f);
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }

}
