/*
 * Read side of a device link: read hands received bytes and their count to the callback.
 */
package com.weldevik.smarting.common;

public interface DeviceDataInput {
    public static interface Callback {
        void onRead(byte[] data, int length);
    }

    public void read(final Callback callback);
}
