/*
 * Pairs a command template with optional extras. getCommandString returns the bare template when
 * extras is null; otherwise it formats the extras into it. The Device constructor builds the
 * extras from the device's selected channels.
 */
package com.weldevik.smarting.common.command;

import com.weldevik.smarting.common.Device;

/**
 * Command to be executed on device, optionally with extra data
 * formatted into the command string.
 */
public class DeviceCommand {

    private final DeviceCommandEnum commandEnum;
    private final String extras;

    public DeviceCommandEnum getCommandEnum() {
        return commandEnum;
    }

    /**
     * When extras is set but the template has no %s, String.format drops the extras and returns
     * the template unchanged.
     */
    public String getCommandString() {
        if (extras == null)
            return commandEnum.getCommand();
        return commandEnum.getCommand(extras);
    }

    public DeviceCommand(DeviceCommandEnum command) {
        commandEnum = command;
        extras = null;
    }

    public DeviceCommand(DeviceCommandEnum command, String extra) {
        commandEnum = command;
        extras = extra;
    }

    /**
     * The three selection bytes become a three-char string. With SELECT_CHANNELS this gives ">SC"
     * followed by those three chars and "<".
     */
    public DeviceCommand(DeviceCommandEnum command, Device device) {
        commandEnum = command;
        extras = new String(DeviceChannel.toBitmasks(
                device.getSelectedChannels().toArray(new DeviceChannel[device.getSelectedChannels().size()])));
    }

    @Override
    public String toString() {
        return getCommandString();
    }
}
