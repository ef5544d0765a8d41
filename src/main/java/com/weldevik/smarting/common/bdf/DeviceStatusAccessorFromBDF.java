/*
 * Holds one process-wide accessor through which bdf code reads DeviceStatus's old-firmware flag.
 * setDefault may store it only once; a second call throws IllegalStateException, as does
 * getDefault before any setDefault.
 */
package com.weldevik.smarting.common.bdf;

import com.weldevik.smarting.common.DeviceStatus;

/**
 * Gives the bdf package read access to package-private device status flags.
 */
public abstract class DeviceStatusAccessorFromBDF {

    private static volatile DeviceStatusAccessorFromBDF defaultInstance;

    public static DeviceStatusAccessorFromBDF getDefault() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        DeviceStatusAccessorFromBDF result = defaultInstance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    public static void setDefault(DeviceStatusAccessorFromBDF im) {
        if (defaultInstance != null) {
            throw new IllegalStateException();
        }

        defaultInstance = im;
    }

    protected abstract boolean isOldFirmware(DeviceStatus status);
}
