/*
 * Bridges the worker package to DeviceStatus's package-private members, forwarding firmware,
 * frequency, timestamp, battery and communication timing updates and returning the stored
 * communication duration; DeviceStatus's static initializer installs it.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.worker.DeviceStatusAccessorFromWorker;

public class DeviceStatusAccessorFromWorkerImpl extends DeviceStatusAccessorFromWorker {

    @Override
    protected void setOldFirmware(final boolean oldFirmware, final DeviceStatus status) {
        status.setOldFirmware(oldFirmware);
    }

    @Override
    protected void setCurrFreq(final double value, final DeviceStatus status) {
        status.setCurrFreq(value);
    }

    @Override
    protected void setCurrTimestamp(final long value, final DeviceStatus status) {
        status.setCurrTimestamp(value);
    }

    @Override
    protected void setBatteryLevel(final byte value, final DeviceStatus status) {
        status.setBatteryLevel(value);
    }

    @Override
    protected void setCommunicationEndNano(final long value, final DeviceStatus status) {
        // Call setCommunicationStartNano first, because this step derives the duration from the
        // start already stored.
        status.setCommunicationEndNano(value);
    }

    @Override
    protected long getCommunicationDuration(final DeviceStatus status) {
        // Returns end minus start as computed when the end was last set, not a live measurement.
        return status.getCommunicationDuration();
    }

    @Override
    protected void setCommunicationStartNano(final long value, final DeviceStatus status) {
        status.setCommunicationStartNano(value);
    }

    @Override
    protected void setFirmwareVersion(final String ver, final DeviceStatus status) {
        status.setFirmwareVersion(ver);
    }
}
