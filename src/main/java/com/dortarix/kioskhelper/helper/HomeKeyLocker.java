package com.dortarix.kioskhelper.helper;

/**
 * Held by KioskActivity; the home key itself is blocked through the DeviceApi.
 */
public class HomeKeyLocker {
}
