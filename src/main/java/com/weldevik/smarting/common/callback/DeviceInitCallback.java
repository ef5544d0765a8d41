/*
 * Listener told when the device's init state becomes true or false.
 */
package com.weldevik.smarting.common.callback;

/**
 * Device connect interface.
 */
public interface DeviceInitCallback {

    void onInitStateChanged(boolean state);
}
