/*
 * Listener notified with the device's new battery level as a byte.
 */
package com.weldevik.smarting.common.callback;

/**
 * Battery callback.
 */
public interface DeviceBatteryCallback {

    void onBatteryLevelChanged(byte level);
}
