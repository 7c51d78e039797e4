package com.dortarix.kioskhelper.helper.devices;

import android.content.Context;
import android.os.Build;

public abstract class DeviceApi {
    /**
     * use this helper method to get the correct DeviceApi based on the
     * device model found via Build.MODEL
     */
    public static class Factory {
        public static DeviceApi create(Context context) {
            // This is an exact match on Build.MODEL. Every other model gets the no-op
            // implementation.
            switch (Build.MODEL) {
                case "Nautiz X2":
                    return new Nx2DeviceApi(context);
                default:
                    return new DummyDeviceApi(context);
            }
        }
    }

    protected Context context;

    public DeviceApi(Context context) {
        this.context = context;
    }

    /**
     * @param hide true to hide the navigation bar
     */
    public abstract void setNavigationBarHide(boolean hide);

    public abstract boolean getNavigationBarHide();

    public abstract void setKeyboardState(boolean on);

    public abstract boolean getKeyboardState();

    public abstract void resetAllKeys();
    /**
     * allowed lists keys to keep active, and null means none.
     */
    public abstract void clearAllKeys(String[] allowed);
}
