/*
 * Holds one process-wide implementation that lets worker code write DeviceStatus fields. These
 * cover the firmware flag and version, battery level, communication start and end nanotimes, and
 * the current frequency and sample timestamp.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.DeviceStatus;

/**
 * Device status accessor.
 */
public abstract class DeviceStatusAccessorFromWorker {

    private static volatile DeviceStatusAccessorFromWorker defaultInstance;

    public static DeviceStatusAccessorFromWorker getDefault() {
        DeviceStatusAccessorFromWorker result = defaultInstance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    /**
     * Can be set only once. getDefault throws until it is set, so LinearRegression fails if it
     * runs before this.
     */
    public static void setDefault(DeviceStatusAccessorFromWorker im) {
        if (defaultInstance != null) {
            throw new IllegalStateException();
        }

        defaultInstance = im;
    }

    protected abstract void setOldFirmware(boolean isOldFirmware, DeviceStatus deviceStatus);

    /**
     * LinearRegression calls setCurrFreq and setCurrTimestamp after every regression update. It
     * also calls setCurrTimestamp in restartRegression.
     */
    protected abstract void setCurrFreq(double currFreq, DeviceStatus deviceStatus);

    protected abstract void setCurrTimestamp(long currTimestamp, DeviceStatus deviceStatus);

    protected abstract void setBatteryLevel(byte batteryLevel, DeviceStatus deviceStatus);

    protected abstract void setCommunicationEndNano(long communicationEndNano, DeviceStatus deviceStatus);

    protected abstract long getCommunicationDuration(DeviceStatus deviceStatus);

    protected abstract void setCommunicationStartNano(long communicationStartNano, DeviceStatus deviceStatus);

    protected abstract void setFirmwareVersion(String firmwareVersion, DeviceStatus deviceStatus);
}
