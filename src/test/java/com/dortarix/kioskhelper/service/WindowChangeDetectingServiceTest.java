/*
 * Tests the accessibility service that answers window-state events by pulling the device back from
 * components not allowed in kiosk mode. setUp installs the test activities and a home resolver
 * that points at the fallback, builds an app activity through the shared builder, and then creates
 * and connects the service. The activity's setters write the preferences the service reads. show()
 * feeds one synthetic event, and the checks look for a FORCE_TO_FRONT broadcast, the next started
 * activity with its flags, and any global actions. The activity context handed to the service is
 * static, so tearDown resets it.
 */
package com.dortarix.kioskhelper.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityEvent;

import com.dortarix.kioskhelper.activity.KioskActivity;
import com.dortarix.kioskhelper.activity.KioskActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WindowChangeDetectingServiceTest {

    /** an app's kiosk activity, the one that chooses the block mode */
    public static class AppActivity extends KioskActivity {
        /**
         * Lets the tests set the block mode through the activity.
         */
        void blockMode(int mode) {
            setBlockMode(mode);
        }
    }

    private static final Intent HOME = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    private static final ComponentName OTHER = new ComponentName("com.example.other", "com.example.other.Main");
    private static final ComponentName RECENTS =
            new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");

    private Application app;
    private ShadowPackageManager packages;
    private AppActivity activity;
    private ComponentName fallback;
    private WindowChangeDetectingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        fallback = new ComponentName(app, "com.dortarix.kioskhelper.Main");
        // These components are registered as installed, because events for uninstalled components
        // are ignored.
        for (ComponentName installed : Arrays.asList(OTHER, RECENTS)) {
            packages.addActivityIfNotPresent(installed);
        }
        ResolveInfo home = new ResolveInfo();
        // HOME resolves to the fallback in this app; when that entry is removed, the service turns
        // monitoring off.
        home.activityInfo = packages.addActivityIfNotPresent(fallback);
        packages.addResolveInfoForIntent(HOME, home);

        activity = KioskActivityTest.build(AppActivity.class).get();
        service = Robolectric.buildService(WindowChangeDetectingService.class).create().get();
        // Called by hand so the service runs its connect setup, which the event-type check depends
        // on.
        service.onServiceConnected();
    }

    @After
    public void tearDown() {
        // Without this, an activity context set in one test would carry over into the next.
        WindowChangeDetectingService.setActivityContext(null);
    }

    private void show(ComponentName component) {
        // With a null component the event carries no package or class name.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        if (component != null) {
            event.setPackageName(component.getPackageName());
            event.setClassName(component.getClassName());
        }
        service.onAccessibilityEvent(event);
    }

    private boolean forcedToFront() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.dortarix.kioskhelper.intent.FORCE_TO_FRONT".equals(intent.getAction())) return true;
        }
        return false;
    }

    private void assertNothingHappens(ComponentName component) {
        show(component);
        assertFalse(forcedToFront());
        // getNextStartedActivity takes the start off the queue, so a null here means nothing was
        // started.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    private void assertStarted(ComponentName component, int flags) {
        // This consumes the queued start, so each expected start is checked only once.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(component, started.getComponent());
        assertEquals(flags, started.getFlags());
    }

    @Test
    public void isDeclaredAndListensToWindowChanges() {
        Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
        ResolveInfo declared = app.getPackageManager().resolveService(bind, 0);
        assertEquals(WindowChangeDetectingService.class.getName(), declared.serviceInfo.name);
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission);
        // mInfo is a private field and can only be read through reflection.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, info.eventTypes);
    }

    @Test
    public void staysOutWhenOffDisabledOrNotHome() throws Exception {
        // Monitoring is still off, so even a foreign app causes nothing.
        assertNothingHappens(OTHER);

        activity.enableActivityMonitor(fallback);
        // The file on external storage overrides an enabled monitor; it is deleted again so that
        // the next step can run.
        File disable = new File(Environment.getExternalStorageDirectory(), "disable-kiosk.txt");
        assertTrue(disable.createNewFile());
        assertNothingHappens(OTHER);
        assertTrue(disable.delete());

        packages.removeResolveInfosForIntent(HOME, app.getPackageName());
        assertNothingHappens(OTHER);
        // Losing the home resolution also writes monitorActivity as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("monitorActivity", true));
    }

    @Test
    public void sendsOtherAppsBackToTheLastAllowedOrTheFallback() {
        activity.enableActivityMonitor(fallback);
        show(OTHER);
        assertTrue(forcedToFront());
        // No activity context is set, so the start also needs FLAG_ACTIVITY_NEW_TASK.
        assertStarted(fallback, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

        WindowChangeDetectingService.setActivityContext(activity);
        show(OTHER);
        // With an activity context set, REORDER_TO_FRONT alone is expected.
        assertStarted(fallback, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        ComponentName allowed = new ComponentName("com.example.allowed", "com.example.allowed.Main");
        ComponentName wildcard = new ComponentName("com.example.any", "com.example.any.Main");
        packages.addActivityIfNotPresent(allowed);
        packages.addActivityIfNotPresent(wildcard);
        activity.addAllowedActivity(allowed);
        activity.addAllowedActivity(new ComponentName("com.example.any", "*"));
        // Earlier FORCE_TO_FRONT broadcasts are cleared so that assertNothingHappens checks only
        // what follows.
        shadowOf(app).clearBroadcastIntents();
        assertNothingHappens(new ComponentName(app, KioskActivity.class));
        assertNothingHappens(wildcard);
        assertNothingHappens(allowed);
        show(OTHER);
        // The last allowed component shown now replaces the fallback as the redirect target.
        assertStarted(allowed, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    @Test
    public void homeModeGoesHomeButRecentsStillRedirects() {
        activity.enableActivityMonitor(fallback);
        activity.blockMode(WindowChangeDetectingService.BLOCKMODE_HOME);
        show(OTHER);
        // In home mode an outside app gets a single home action and no started activity.
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(service).getGlobalActionsPerformed());
        assertNull(shadowOf(app).getNextStartedActivity());

        show(RECENTS);
        // Recents is still redirected to the fallback rather than sent home, and it adds no new
        // global action.
        assertStarted(fallback, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void ignoresEventsThatAreNoInstalledActivity() {
        activity.enableActivityMonitor(fallback);
        assertNothingHappens(new ComponentName("com.example.missing", "com.example.missing.Main"));
        // A missing package and an event without names are both ignored.
        assertNothingHappens(null);
    }
}
