package com.weldevik.smarting.common.callback;

import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandResult;

/**
 * Just callback that gives you feedback, when some command was executed.
 */
public interface DeviceCommandCallback {

    void onCommandExecuted(DeviceCommand command, DeviceCommandResult result);
}
