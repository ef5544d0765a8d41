package com.weldevik.smarting.common.callback;

/**
 * New Data Available callback. Gets called every time new data is retrieved from device.
 */
public interface DeviceDataCallback {

    void onData();
}
