/*
 * No-op DeviceApi that the factory returns for any model without its own implementation; every
 * setter and key call does nothing and both getters report false, so callers on such devices see
 * no effect.
 */
package com.dortarix.kioskhelper.helper.devices;

import android.content.Context;

public class DummyDeviceApi extends DeviceApi {
    public DummyDeviceApi(Context context) {
        super(context);
    }

    @Override
    public void setNavigationBarHide(boolean hide) {
        //do nothing
    }

    @Override
    public boolean getNavigationBarHide() {
        return false;
    }

    @Override
    public void setKeyboardState(boolean on) {
        //do nothing
    }

    @Override
    public boolean getKeyboardState() {
        return false;
    }

    @Override
    public void resetAllKeys() {
        //do nothing
    }

    @Override
    public void clearAllKeys(String[] allowed) {
        //do nothing
    }
}
