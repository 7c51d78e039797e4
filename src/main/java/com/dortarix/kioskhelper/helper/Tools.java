/*
 * Static helpers that cover the top of the screen with an overlay window that swallows touches,
 * and on Android O and later keep the status-bar panel collapsed by calling a reflected
 * StatusBarManager method every 20 ms. blockStatusBarView starts that loop and adds the overlay,
 * while unblockStatusBarView removes the overlay and clears the static collapseActive flag. The
 * loop checks that flag before each run, so clearing it ends the loop. The flag is shared by all
 * overlays, so removing any one of them stops the loop for all.
 */
package com.dortarix.kioskhelper.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

public class Tools {

    private static boolean collapseActive = false;
    /**
     * Remove an previously created block-view
     * @param context
     * @param disableStatusBarView
     */
    public static void unblockStatusBarView(Context context, View disableStatusBarView) {
        try {
            //
            // Remove old blocking view
            //
            WindowManager manager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
            manager.removeView(disableStatusBarView);
            // The next scheduled collapse run now returns without posting itself again.
            collapseActive = false;

        } catch (IllegalArgumentException ex) {
            // view already unregistered
        }
    }

    private static boolean isSystemApp(Context context, String pkgName)
    {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // True for preinstalled system packages and for updated ones; a package name that is not
        // installed gives false.
        return (ai.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP | ApplicationInfo.FLAG_SYSTEM)) != 0;
    }

    /**
     * @param context
     * @param height -1 for complete height of screen; -2 for statusbar-height only
     * @return the view to block the statusbar, or null if it could not be added
     */
    public static View blockStatusBarView(final Context context, int height) {

        WindowManager manager = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        Activity caller = (Activity)context;

        // If statusbar-height was requested and resource is available replace "WRAP_CONTENT" by system's statusbar-height
        int heightParam = height;
        int statusBarHeightId = caller.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Only WRAP_CONTENT (-2) is replaced: for a 24dp status-bar dimension at density 3,
        // heightParam becomes 72 pixels, while MATCH_PARENT (-1) or an explicit pixel height
        // passes through unchanged.
        if(statusBarHeightId > 0 && height == WindowManager.LayoutParams.WRAP_CONTENT) {
            heightParam = caller.getResources().getDimensionPixelSize(statusBarHeightId);
        }

        //
        // This view "does" the magic of disabling
        //
        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, heightParam,
                0, 0,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // FLAG_NOT_TOUCH_MODAL lets touches outside the overlay reach the windows behind it, and
        // FLAG_NOT_FOCUSABLE leaves key input with the activity, so only the covered strip is
        // blocked; gravity TOP anchors that strip to the status bar.
        localLayoutParams.gravity = Gravity.TOP;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From O on, apps can no longer add TYPE_SYSTEM_ERROR windows, so the
            // application-overlay type is used instead.
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        //
        // This view "does" accept all touch-event (see onInterceptTouchEvent)
        //
        final CustomViewGroup view = new CustomViewGroup(context);
        //
        // Fix that keeps statusbar collapsed on oreo devices
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            collapseActive = true;
            // The first run is posted now and then posts itself again every 20 ms for as long as
            // collapseActive stays true.
            view.post(createCollapseRunnable(context, view, 20));
        }

        try {
            // Any exception here makes the method return null, so callers must handle having no
            // overlay.
            manager.addView(view, localLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return view;
    }

    public static Runnable createCollapseRunnable(final Context context, final View view, final int delay) {
        return new Runnable() {
            public void run() {
                if (!collapseActive) return;

                collapseStatusBar(context);
                view.postDelayed(this, delay);
            }
        };
    }

    public static void collapseStatusBar(Context context) {

        try {

            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");

            Method collapseStatusBar = null;

            // API 17 renamed the method to collapsePanels, and older releases only have collapse.
            // Any failure is printed and ignored, so the repeating loop keeps trying.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapseStatusBar = statusBarManager.getMethod("collapsePanels");
            } else {
                collapseStatusBar = statusBarManager.getMethod("collapse");
            }

            collapseStatusBar.setAccessible(true);
            collapseStatusBar.invoke(statusBarService);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * A custom ViewGroup that accepts all touch-events and return "consumed"
     */
    private static class CustomViewGroup extends FrameLayout {
        public CustomViewGroup(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            //do nothing
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercepting every event keeps touches away from any child view; there are none, and
            // onLayout places nothing.
            return true;
        }
    }
}
