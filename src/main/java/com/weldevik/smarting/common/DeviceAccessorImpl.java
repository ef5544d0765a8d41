/*
 * Forwards each DeviceAccessor hook to the matching package-private member of Device, letting code
 * in the worker package fetch a device's command stack and deliver command results, data,
 * impedance values and battery levels without those members being public; Device's static
 * initializer installs it.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandResult;
import com.weldevik.smarting.common.command.DeviceCommandStack;
import com.weldevik.smarting.common.worker.DeviceAccessor;

public class DeviceAccessorImpl extends DeviceAccessor {

    @Override
    protected DeviceCommandStack getCommandStack(final Device device) {
        return device.getCommandStack();
    }

    @Override
    protected void commandExecuted(final Device device, final DeviceCommand command,
                                   final DeviceCommandResult result) {
        // The device updates its status, notifies listeners and then releases the command from its
        // stack.
        device.handleCommandResult(command, result);
    }

    @Override
    protected void dataReceived(final Device device, final byte[] data, final long timestamp) {
        device.onDataReceived(data, timestamp);
    }

    @Override
    protected void impedanceCalculated(final Device device, final double[] impedance) {
        device.onImpedanceCalculated(impedance);
    }

    @Override
    protected void batteryLevelChanged(final Device device, final byte newBatteryLevel) {
        device.onBatteryLevelChanged(newBatteryLevel);
    }
}
