/*
 * DeviceApi for one device model that controls the navigation bar and home key by broadcasting the
 * custom USERDEFINE action with a boolean extra; whatever receives that broadcast on the device
 * acts on it.
 */
package com.dortarix.kioskhelper.helper.devices;

import android.content.Context;
import android.content.Intent;

public class Nx2DeviceApi extends DeviceApi {
    private static final String KEY_USERDEFINE_ACTION = "android.intent.action.USERDEFINE";
    /**
     * Reflects only the last setNavigationBarHide call made through this object, starting at true;
     * it is not read back from the device.
     */
    private boolean navbarState = true;

    public Nx2DeviceApi(Context context) {
        super(context);
    }

    @Override
    public void setNavigationBarHide(boolean hide) {
        Intent intent = new Intent(KEY_USERDEFINE_ACTION);
        // the extra is inverted relative to hide
        intent.putExtra("set_NavigationBar", !hide);
        context.sendBroadcast(intent);
        navbarState = hide;
    }

    @Override
    public boolean getNavigationBarHide() {
        return navbarState;
    }

    @Override
    public void setKeyboardState(boolean on) {
    }

    @Override
    public boolean getKeyboardState() {
        return false;
    }

    @Override
    public void resetAllKeys() {
        Intent intent = new Intent(KEY_USERDEFINE_ACTION);
        intent.putExtra("home_key", true);
        context.sendBroadcast(intent);
    }

    @Override
    public void clearAllKeys(String[] allowed) {
        Intent intent = new Intent(KEY_USERDEFINE_ACTION);
        // false turns the home key off and resetAllKeys sends true to restore it; the allowed
        // array is not used.
        intent.putExtra("home_key", false);
        context.sendBroadcast(intent);
    }
}
