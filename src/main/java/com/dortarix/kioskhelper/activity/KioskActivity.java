/*
 * Base activity for kiosk apps: it adds touch-blocking overlays through Tools, toggles the home
 * key through a model-specific DeviceApi, and stores the activity-monitor settings that
 * WindowChangeDetectingService reads on every window change. Those settings are monitorActivity,
 * fallbackActivity, allowedActivity and kiosk_block_mode in the default SharedPreferences, each
 * written with commit so it is saved before the call returns. onCreate must have run before
 * setBlockHomeKey, because deviceApi is only assigned there.
 */
package com.dortarix.kioskhelper.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.dortarix.kioskhelper.helper.HomeKeyLocker;
import com.dortarix.kioskhelper.helper.Tools;
import com.dortarix.kioskhelper.helper.devices.DeviceApi;

import java.util.HashSet;
import java.util.Set;

/**
 * use this class as Base for your kiosk-mode apps
 */
public class KioskActivity extends AppCompatActivity {

    private final String TAG = KioskActivity.class.getSimpleName();
    private HomeKeyLocker homeKeyLocker = new HomeKeyLocker();
    /**
     * The overlay window added by setScreenBlock; null before the first block and after a failed
     * add, since blockStatusBarView then returns null. onDestroy removes it so the overlay does
     * not outlive the activity.
     */
    private View disableStatusBarView;
    private DeviceApi deviceApi;

    //Block recentapps-key
    private boolean blockRecentApps = false;
    //close system dialogs when this activity loses focus
    private boolean blockSystemDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Chosen by Build.MODEL; on any model without its own implementation this is a
        // DummyDeviceApi whose calls do nothing.
        deviceApi = DeviceApi.Factory.create(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When blocking is on and focus is lost, for example to the notification shade or a system
        // dialog, this broadcast asks the system to dismiss it.
        if(!hasFocus && blockSystemDialog) {
            Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            sendBroadcast(closeDialog);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Another task is about to come up, such as the recents screen; moving this task straight
        // back to the front undoes that.
        if(blockRecentApps) {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.moveTaskToFront(getTaskId(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (disableStatusBarView != null) {
            Tools.unblockStatusBarView(this, disableStatusBarView);
        }
    }

    /**
     * Block Touch on the statusbar
     *
     * @param block true to block the statusbar
     */
    public void setBlockStatusbar(boolean block) {
        // WRAP_CONTENT is -2, which Tools replaces with the system status-bar height when that
        // dimension exists, so only the top strip is covered.
        setScreenBlock(block, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Block capacitive Screen
     *
     * @param block
     * @param height -1 for complete screen, -2 for statusbar-height only
     */
    public void setScreenBlock(boolean block, int height){
        if(block) {
            // Remove existing block
            if (disableStatusBarView != null) {
                // Removing the old overlay first keeps only one at a time; without it, repeated
                // calls would stack windows and lose track of the earlier ones.
                Tools.unblockStatusBarView(this, disableStatusBarView);
            }
            disableStatusBarView = Tools.blockStatusBarView(this, height);

        } else  {
            if(disableStatusBarView == null) {
                Log.e(TAG, "setScreenBlock: no blocking view set up so there is nothing to remove!");
            } else {
                // The field still holds the removed view, so a later unblock or onDestroy removes
                // it again; Tools catches the IllegalArgumentException that this raises.
                Tools.unblockStatusBarView(this, disableStatusBarView);
            }
        }
    }

    public boolean isBlockRecentApps() {
        return blockRecentApps;
    }

    public void setBlockRecentApps(boolean blockRecentApps) {
        this.blockRecentApps = blockRecentApps;
    }

    public boolean isBlockSystemDialog() {
        return blockSystemDialog;
    }

    public void setBlockSystemDialog(boolean blockSystemDialog) {
        this.blockSystemDialog = blockSystemDialog;
    }

    /**
     * Block Home-Key
     *
     * @param block true to block home-key
     */
    public void setBlockHomeKey(boolean block) {
        if(block) {
            deviceApi.clearAllKeys(null);
        } else {
            deviceApi.resetAllKeys();
        }
    }

    /**
     * block all other Apps from Start
     */
    public void enableActivityMonitor(ComponentName fallback) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("monitorActivity", true);
        edit.putString("fallbackActivity", fallback.flattenToString());
        edit.commit();

        // Adding the fallback to the allow list keeps the redirect to it from being blocked in
        // turn. fallback must be non-null, and it is stored as "package/class", which the service
        // splits at '/'.
        addAllowedActivity(fallback);
    }

    /**
     * stop blocking other Apps
     */
    public void disableActivityMonitor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("monitorActivity", false);
        edit.putString("fallbackActivity", "");
        edit.commit();
    }

    public void addAllowedActivity(ComponentName componentName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        Set<String> allowed = new HashSet<String>(pref.getStringSet("allowedActivity", new HashSet<String>()));
        allowed.add(componentName.flattenToString());
        edit.putStringSet("allowedActivity", allowed);
        edit.commit();
    }

    public void removeAllowedActivity(ComponentName componentName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        Set<String> allowed = new HashSet<String>(pref.getStringSet("allowedActivity", new HashSet<String>()));
        allowed.remove(componentName.flattenToString());
        edit.putStringSet("allowedActivity", allowed);
        edit.commit();
    }

    public void clearAllowedActivity() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putStringSet("allowedActivity", new HashSet<String>());
        edit.commit();
    }

    /**
     * Expected values are BLOCKMODE_HOME (1) or BLOCKMODE_ACTIVITY (2) from
     * WindowChangeDetectingService; with any other value the service neither sends HOME nor
     * redirects.
     */
    protected void setBlockMode(int blockMode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("kiosk_block_mode", blockMode);
        edit.commit();
    }

}
