/*
 * Outcome reported for an executed command: success, error or timeout.
 */
package com.weldevik.smarting.common.command;

public enum DeviceCommandResult {

    SUCCESS, ERROR, TIMEOUT;
}
