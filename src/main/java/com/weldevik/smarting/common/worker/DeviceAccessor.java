/*
 * Holds one process-wide implementation that lets worker code reach into a Device. Through it the
 * worker reads the device's command queue and reports command results, received data with a
 * nanosecond time, impedances and battery level.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.Device;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandResult;
import com.weldevik.smarting.common.command.DeviceCommandStack;

/**
 * Used for setting data from worker to device.
 */
public abstract class DeviceAccessor {

    private static volatile DeviceAccessor defaultInstance;

    /**
     * Throws IllegalStateException until setDefault has installed an implementation.
     */
    public static DeviceAccessor getDefault() {
        DeviceAccessor result = defaultInstance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    /**
     * Can succeed only once. A second call throws IllegalStateException, even when it passes null
     * or the same instance.
     */
    public static void setDefault(DeviceAccessor device) {
        if (defaultInstance != null) {
            throw new IllegalStateException();
        }

        defaultInstance = device;
    }

    protected abstract DeviceCommandStack getCommandStack(Device device);

    protected abstract void commandExecuted(Device device, DeviceCommand command, DeviceCommandResult result);

    protected abstract void dataReceived(Device device, byte[] data, long nano);

    protected abstract void impedanceCalculated(Device device, double[] data);

    protected abstract void batteryLevelChanged(Device device, byte level);
}
