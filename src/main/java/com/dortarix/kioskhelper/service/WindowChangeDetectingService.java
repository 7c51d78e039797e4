/*
 * Accessibility service that watches window-state changes and, while kiosk monitoring is on, sends
 * the user away from any activity outside the allowed set. Its settings come from the default
 * SharedPreferences that KioskActivity writes and are reread on every event, so changes apply from
 * the next window change without a restart. A blocked activity is answered either with the HOME
 * global action or by starting a fallback activity, as kiosk_block_mode selects. The last allowed
 * activity is kept in memory and preferred as the fallback.
 */
package com.dortarix.kioskhelper.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class WindowChangeDetectingService extends AccessibilityService {

    private static final String TAG = WindowChangeDetectingService.class.getSimpleName();
    private static final boolean D = false;
    public static final int BLOCKMODE_HOME = 1;
    public static final int BLOCKMODE_ACTIVITY = 2;

    /**
     * The last activity that passed the check; it is preferred over the stored fallback and is
     * lost when the service instance is recreated.
     */
    private ComponentName lastAllowed;

    /**
     * context used to start the fallback activity if somebody tries to launch other activities.
     * use setActivityContext(this) to set this
     */
    private static Context activityContext;

    /**
     * @param context context used to start the fallback activity
     */
    public static void setActivityContext(Context context) {
        // Static, so it outlives the service instance; onAccessibilityEvent drops it once it is an
        // Activity that is finishing.
        activityContext = context;
    }

    /**
     * Creating this file on external storage pauses all blocking without touching the preferences;
     * it is checked on every event.
     */
    private final static File disableFile = new File(Environment.getExternalStorageDirectory(), "disable-kiosk.txt");

    private int blockMode =  BLOCKMODE_ACTIVITY;


    @Override
        protected void onServiceConnected() {
            super.onServiceConnected();
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            // Only window-state changes are delivered, which is the one event type
            // onAccessibilityEvent handles.
            info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
            }
            setServiceInfo(info);
        }

        @Override
        public void onAccessibilityEvent(AccessibilityEvent event) {
            if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                // Read before the early returns so the field always follows the stored mode; a
                // missing value means redirecting.
                blockMode = pref.getInt("kiosk_block_mode", BLOCKMODE_ACTIVITY);

                // stop as soon as the activity is disabled in PREF
                if(!pref.getBoolean("monitorActivity", false)) return;
                // stop if disable-File exists
                if (disableFile.exists()) return;

                // If another app has become the home app, monitoring is switched off in the
                // preferences and stays off until enableActivityMonitor sets it again; apply saves
                // this without blocking the callback.
                if(!isDefaultLauncher()) {
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putBoolean("monitorActivity", false);
                    edit.apply();
                    return;
                }

                if (event.getPackageName() == null || event.getClassName() == null) {
                    // invalid started activity
                    return;
                }


                ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
                ComponentName componentNameWildcard = new ComponentName(event.getPackageName().toString(), "*");
                // Window changes also come from dialogs, menus and other windows whose class is
                // not a registered activity; those find no ActivityInfo and are let through.
                ActivityInfo activityInfo = tryGetActivity(componentName);
                boolean isActivity = activityInfo != null;
                if (isActivity) {
                    boolean isAllowed = false;

                    String allowedReason = "in same package";
                    // is element in same package
                    isAllowed = getApplicationContext().getPackageName().equals(componentName.getPackageName());
                    if(!isAllowed) {
                        // NO - get allowed Activities
                        Set<String> allowed = pref.getStringSet("allowedActivity", new HashSet<String>());
                        isAllowed = allowed.contains(componentName.flattenToString());
                        allowedReason = "allow "+componentName.flattenToString();
                        if(!isAllowed) {
                            isAllowed = allowed.contains(componentNameWildcard.flattenToString());
                            allowedReason = "allow "+componentNameWildcard.flattenToString();
                        }
                    }

                    if(isAllowed) lastAllowed = componentName;
                    if(!isAllowed) {
                        // Sent for every blocked activity, before either block mode acts.
                        getApplicationContext().sendBroadcast(new Intent("com.dortarix.kioskhelper.intent.FORCE_TO_FRONT"));
                        try {
                            // we need lastAllowed OR the usersetting from PREF
                            ComponentName fallbackComponentName = null;
                            if(lastAllowed != null) fallbackComponentName = lastAllowed;
                            else {
                                try {
                                    // Only reached before any allowed activity has been seen; the
                                    // stored "pkg/cls" string is split at '/'. A missing or empty
                                    // value throws inside this try and leaves the fallback null.
                                    String fallbackActivity = pref.getString("fallbackActivity", null);
                                    String[] componentParts = fallbackActivity.split("/");
                                    fallbackComponentName = new ComponentName(componentParts[0], componentParts[1]);
                                } catch (Exception ex) {
                                }
                            }

                            int tempBlockMode = blockMode;
                            // At Recents-Button request: force activityBlocking...
                            if(componentName.equals(new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity"))) {
                                tempBlockMode = BLOCKMODE_ACTIVITY;
                            }

                            // block by HOME action call
                            if(tempBlockMode == BLOCKMODE_HOME) {
                                Log.i(TAG, componentName.flattenToString() + " is NOT allowed! Send HOME action");
                                // performGlobalAction needs API 16; on older releases HOME mode
                                // only logs.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    performGlobalAction(GLOBAL_ACTION_HOME);
                            }
                            // block by Activity redirect
                            else if(tempBlockMode == BLOCKMODE_ACTIVITY) {
                                // switch back to the fallback activity
                                if(fallbackComponentName != null) {
                                    // Create intent to restart main activity
                                    Intent intent = new Intent();
                                    intent.setComponent(fallbackComponentName);
                                    // REORDER_TO_FRONT brings an existing instance of the fallback
                                    // forward instead of stacking a new one.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                                    // prefer the activity context if one was set and is not finished
                                    if (activityContext instanceof Activity && ((Activity) activityContext).isFinishing()) activityContext = null;
                                    if (activityContext != null) {
                                        activityContext.startActivity(intent);
                                    } else {
                                        // The application context is not an Activity, so starting
                                        // an activity from it needs NEW_TASK.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getApplication().startActivity(intent);
                                    }
                                }
                                else {
                                    Log.i(TAG, componentName.flattenToString() + " is NOT allowed but we don't have anything to start!");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Returns null for any component that the package manager cannot find as an activity,
         * which the caller takes to mean this is not an activity launch.
         */
        private ActivityInfo tryGetActivity(ComponentName componentName) {
            try {
                return getPackageManager().getActivityInfo(componentName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }

        @Override
        public void onInterrupt() {
        }

    private boolean isDefaultLauncher() {
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            // MATCH_DEFAULT_ONLY resolves the HOME intent to the default home app; any other
            // package, or an exception such as a null result, gives false.
            ResolveInfo info = this.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
            final String currentHomePackage = info.activityInfo.packageName;
            return getPackageName().equals(currentHomePackage);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
