/*
 * Connects the reader's page fragments to the activity by locking or freeing screen orientation,
 * scrolling the activity's index web view to the rendered page, and setting a web view's initial
 * zoom so a 1536 by 2048 page fits the display. Orientation choices rest on getScreenOrientation,
 * which works out the current orientation from display rotation and pixel size. The two static
 * fullscreen-video hooks share one static field and must be called before then after the video,
 * since the after hook restores the saved request and then resets the field. Screenshot, page,
 * event and timing callbacks do nothing here.
 */
package gr.lorlalin.magazine.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebView;

public class ReaderListener implements ReaderPageFragment.Listener {

    /**
     * Reference page size used by getScale: width sets the zoom in portrait, height sets it in
     * landscape.
     */
    private static final int FULL_PIC_WIDTH = 1536;
    private static final int FULL_PIC_HEIGHT = 2048;
    /**
     * Static, so one saved value is shared by every instance and activity between the before and
     * after video hooks.
     */
    private static int orientationBeforeFullscreenVideo = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

    private final ReaderActivity owner;

    public ReaderListener(ReaderActivity owner) {
        this.owner = owner;
    }

    @Override
    public void lockOrientation(Boolean portrait) {
        lockOrientation(owner, portrait);
    }
    @Override
    public void unlockOrientation() {
        unlockOrientation(owner);
    }

    @Override
    public void onRendered(int pageIndex) {
        WebView indexView = owner.mIndexView;
        if (indexView != null) {
            // Scrolls the element with id "tree" sideways by 120 CSS pixels per page, so page 3
            // scrolls to x = 360; nothing happens while the index view is null.
            indexView.loadUrl("javascript: document.getElementById(\"tree\").scroll(120 * " + pageIndex + ",0);");
        }
    }

    @Override
    public void showPage(int index) {
    }

    @Override
    public void fixWebViewScale(WebView webView) {
        // setInitialScale takes a percentage, which getScale returns already truncated to an int.
        webView.setInitialScale(getScale(owner, FULL_PIC_WIDTH, FULL_PIC_HEIGHT));
    }

    @Override
    public void onScreenshotPlaced(int index) {

    }

    @Override
    public void logEvent(String[] commands){
    }

    @Override
    public void logTime(String name, long millis) {
    }

    /**
     * Null frees rotation to every sensor direction. If the wanted orientation is already showing,
     * LOCKED pins the current one, so a reverse portrait stays reverse; otherwise plain portrait
     * or landscape is forced.
     */
    private static void lockOrientation(Activity activity, Boolean portrait) {

        if(portrait == null){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            if (portrait) {
                if(isPortrait(activity)){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            } else {
                if(isPortrait(activity)){
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                }
            }
        }
    }


    private static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public static void onBeforeShowFullscreenVideo(Activity activity) {
        // Read before unlocking, or the saved value would always be the full-sensor value just
        // set.
        orientationBeforeFullscreenVideo = activity.getRequestedOrientation();
        unlockOrientation(activity);
    }

    public static void onAfterShowFullscreenVideo(Activity activity) {
        activity.setRequestedOrientation(orientationBeforeFullscreenVideo);
        // Resetting means a second after call without a before call falls back to full sensor.
        orientationBeforeFullscreenVideo = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
    }

    private static boolean isPortrait(Activity activity) {
        // Reverse portrait counts as portrait too.
        return getScreenOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || getScreenOrientation(activity) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    /**
     * Returns display size over reference size as a truncated percentage, e.g. portrait width 768
     * gives 768/1536 = 0.5, so 50; landscape height 1200 gives 1200/2048 ≈ 0.586, so 58.
     */
    private static int getScale(Activity activity, int reqWidth, int reqHeight){
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int w, h;
        Double val;
        if(isPortrait(activity)){
            w = display.getWidth(); // deprecated
            val = new Double(w)/new Double(reqWidth);
            val = val * 100d;
            return val.intValue();
        }
        else{
            h = display.getHeight(); // deprecated
            val = new Double(h)/new Double(reqHeight);
            val = val * 100d;
            return val.intValue();
        }
    }

    /**
     * Deduces the device's natural orientation from rotation and pixel size: rotation 90 with
     * width greater than height means a natural-portrait device turned sideways, giving LANDSCAPE,
     * while rotation 0 with width greater than height takes the second branch and also gives
     * LANDSCAPE.
     */
    private static int getScreenOrientation(Activity activity)
    {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    Log.e("LorlaLin", "Unknown screen orientation. Defaulting to " +
                            "portrait.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // A square display (width equal to height) fails both tests above and lands here, so
            // it is treated as naturally landscape.
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    Log.e("LorlaLin", "Unknown screen orientation. Defaulting to " +
                            "landscape.");
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }
}
