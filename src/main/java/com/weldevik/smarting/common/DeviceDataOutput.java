/*
 * Write side of a device link: write sends a byte array to the device.
 */
package com.weldevik.smarting.common;

public interface DeviceDataOutput {
    public void write(byte[] data);
}
