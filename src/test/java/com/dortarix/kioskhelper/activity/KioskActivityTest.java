/*
 * Tests drive KioskActivity under Robolectric and read back what its setters leave behind: overlay
 * windows, broadcasts, task moves and default preferences. Every activity is built by the shared
 * builder, which the service tests reuse as well. Two helpers filter the recorded broadcasts by
 * action and the window manager's views by overlay type. Broadcasts accumulate over a whole test,
 * so later assertions index or count them in the order they were sent. Task moves are captured by
 * a custom ActivityManager shadow whose list is static, so the test that uses it clears that list
 * first.
 */
package com.dortarix.kioskhelper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.dortarix.kioskhelper.helper.devices.Nx2DeviceApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityTest {

    /** the app's part: its kiosk activity has a Theme.AppCompat theme */
    public static <T extends KioskActivity> ActivityController<T> build(Class<T> activityClass) {
        // The theme goes on the application info before the activity is built, so the new activity
        // picks it up; setup() then takes it through create, start and resume in one call.
        RuntimeEnvironment.getApplication().getApplicationInfo().theme = androidx.appcompat.R.style.Theme_AppCompat;
        return Robolectric.buildActivity(activityClass).setup();
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // Every broadcast the application sent during the test is returned in sending order, so
        // callers can rely on get(0) being the first one of that action.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private static List<WindowManager.LayoutParams> overlays(KioskActivity activity) {
        List<WindowManager.LayoutParams> found = new ArrayList<>();
        // Only TYPE_APPLICATION_OVERLAY views are kept, which leaves the activity's own window
        // out; the cast relies on Robolectric's shadow for the activity's window manager.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) found.add(params);
        }
        return found;
    }

    @Test
    public void startsWithActionBar() {
        assertNotNull(build(KioskActivity.class).get().getSupportActionBar());
    }

    @Test
    public void blocksStatusBarAndScreen() {
        KioskActivity activity = build(KioskActivity.class).get();
        activity.setScreenBlock(false, WindowManager.LayoutParams.MATCH_PARENT); // nothing blocked: only logs

        activity.setBlockStatusbar(true);
        // The expected height is the framework's status_bar_height dimension, so the overlay must
        // be exactly as tall as the status bar.
        int statusBarHeight = activity.getResources().getDimensionPixelSize(
                activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(1, overlays(activity).size());
        assertEquals(statusBarHeight, overlays(activity).get(0).height);
        activity.setBlockStatusbar(false);
        // Unblocking must remove the overlay again, not just hide it, or the list would still hold
        // one entry.
        assertTrue(overlays(activity).isEmpty());

        activity.setScreenBlock(true, WindowManager.LayoutParams.MATCH_PARENT);
        // get(0) is the full-screen overlay only because the status-bar overlay was removed above.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, overlays(activity).get(0).height);
    }

    @Test
    public void closesSystemDialogsOnFocusLossOnlyWhenBlocked() {
        ActivityController<KioskActivity> controller = build(KioskActivity.class);
        // A focus loss with the block flag still off must send no close-dialogs broadcast.
        controller.windowFocusChanged(false);
        assertTrue(broadcasts(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).isEmpty());

        controller.get().setBlockSystemDialog(true);
        // Focus is regained and then lost with the flag set; exactly one broadcast is expected,
        // which also shows that the earlier unblocked loss sent none.
        controller.windowFocusChanged(true).windowFocusChanged(false);
        assertEquals(1, broadcasts(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).size());
    }

    /** records moveTaskToFront, which Robolectric's own shadow drops */
    @Implements(ActivityManager.class)
    public static class RecordingActivityManager extends ShadowActivityManager {
        /**
         * Static so the test can read it after the shadow has handled the call; it must be cleared
         * before use.
         */
        static final List<Integer> movedToFront = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Only the task id is recorded; the flags are ignored.
            movedToFront.add(taskId);
        }
    }

    @Test
    @Config(shadows = RecordingActivityManager.class)
    public void bringsTaskBackOnPauseOnlyWhenRecentAppsBlocked() {
        RecordingActivityManager.movedToFront.clear();
        ActivityController<KioskActivity> controller = build(KioskActivity.class);
        // A full pause and resume with recent apps unblocked must not move any task.
        controller.pause().resume();
        assertTrue(RecordingActivityManager.movedToFront.isEmpty());

        controller.get().setBlockRecentApps(true);
        controller.pause();
        // One pause with the block on must move exactly this activity's own task to the front.
        assertEquals(Arrays.asList(controller.get().getTaskId()), RecordingActivityManager.movedToFront);
    }

    @Test
    public void blocksHomeKeyOnNautizX2Only() {
        // The model is set before building, and the activity is rebuilt after the model changes,
        // so the model is taken into account when an activity is created.
        ShadowBuild.setModel("Nautiz X2");
        KioskActivity activity = build(KioskActivity.class).get();
        activity.setBlockHomeKey(true);
        activity.setBlockHomeKey(false);
        List<Intent> sent = broadcasts("android.intent.action.USERDEFINE");
        assertEquals(2, sent.size());
        // Blocking sends home_key false and unblocking sends true; each default is the opposite of
        // the expected value, so a missing extra fails the check.
        assertFalse(sent.get(0).getBooleanExtra("home_key", true));
        assertTrue(sent.get(1).getBooleanExtra("home_key", false));

        ShadowBuild.setModel("Pixel 8");
        activity = build(KioskActivity.class).get();
        activity.setBlockHomeKey(true);
        activity.setBlockHomeKey(false);
        // The broadcast list is cumulative, so a count still at 2 means the second model sent no
        // USERDEFINE broadcasts.
        assertEquals(2, broadcasts("android.intent.action.USERDEFINE").size());
    }

    @Test
    public void nx2HidesAndShowsNavigationBar() {
        // The device API is used directly with the application context, whatever the model is set
        // to.
        Nx2DeviceApi api = new Nx2DeviceApi(RuntimeEnvironment.getApplication());
        api.setNavigationBarHide(true);
        assertTrue(api.getNavigationBarHide());
        api.setNavigationBarHide(false);
        assertFalse(api.getNavigationBarHide());
        List<Intent> sent = broadcasts("android.intent.action.USERDEFINE");
        // The extra is inverted: hiding the bar sends set_NavigationBar false, and showing it
        // sends true.
        assertFalse(sent.get(0).getBooleanExtra("set_NavigationBar", true));
        assertTrue(sent.get(1).getBooleanExtra("set_NavigationBar", false));
    }

    @Test
    public void writesTheSettingsTheServiceReads() {
        KioskActivity activity = build(KioskActivity.class).get();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        ComponentName main = new ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        ComponentName other = new ComponentName("com.example.other", "*");

        activity.enableActivityMonitor(main);
        activity.addAllowedActivity(other);
        activity.setBlockMode(1);
        assertTrue(pref.getBoolean("monitorActivity", false));
        assertEquals(main, ComponentName.unflattenFromString(pref.getString("fallbackActivity", null)));
        // The fallback component is added to the allowed set as well, and the wildcard class "*"
        // is stored in flattened form like any other entry.
        assertEquals(new HashSet<>(Arrays.asList(main.flattenToString(), other.flattenToString())),
                pref.getStringSet("allowedActivity", null));
        assertEquals(1, pref.getInt("kiosk_block_mode", 0));

        activity.removeAllowedActivity(main);
        // Removing one component leaves the rest of the set as it was.
        assertEquals(new HashSet<>(Arrays.asList(other.flattenToString())), pref.getStringSet("allowedActivity", null));
        activity.clearAllowedActivity();
        assertTrue(pref.getStringSet("allowedActivity", null).isEmpty());
        activity.disableActivityMonitor();
        assertFalse(pref.getBoolean("monitorActivity", true));
        assertEquals("", pref.getString("fallbackActivity", null));
    }
}
