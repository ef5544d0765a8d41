/*
 * Runs on each timer tick to send the device's next command and to watch for a missing reply. With
 * nothing acquired, it acquires a command from the device's command stack and writes it.
 * Otherwise, after more than 3000 ms since the last send, it resends once, first writing the
 * opposite command when the pending one is ON or OFF. On the second timeout it reports TIMEOUT and
 * releases the command. ReceiveThread.completeCommand reports success or error for the same
 * acquired command.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.Device;
import com.weldevik.smarting.common.DeviceDataOutput;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandEnum;
import com.weldevik.smarting.common.command.DeviceCommandResult;

import java.util.TimerTask;

public class SendTimerTask extends TimerTask {

    private Device device;
    private DeviceDataOutput output;

    public SendTimerTask(Device device, DeviceDataOutput output) {
        this.device = device;
        this.output = output;
    }
    // last time we send the command to the device
    private long lastSendTime;
    // is this a retry
    private boolean retry;

    @Override
    public void run() {
        DeviceCommand acquiredCommand = DeviceAccessor.getDefault().getCommandStack(device).getAcquiredCommand();
        DeviceCommand off = new DeviceCommand(DeviceCommandEnum.OFF);
        DeviceCommand on = new DeviceCommand(DeviceCommandEnum.ON);
        // Default only; it is replaced by the opposite of ON or OFF before use.
        DeviceCommand onOffCommand = new DeviceCommand(DeviceCommandEnum.OFF);

        if (acquiredCommand == null) {

            // Osigurava da na pocetku se ne salju dvije naredbe odjednom
            DeviceCommand command = DeviceAccessor.getDefault().getCommandStack(device).acquireCommand();
            if (command != null) {
                sendAcquired(false);
            }
        } else {
            long delay = System.currentTimeMillis() - lastSendTime;


          // timeout is 3 seconds; send the opposite ON/OFF command first
            if (!retry && 3000 < delay) {
                // Commands are compared through their toString text.
                if (acquiredCommand.toString().equals(off.toString()) || acquiredCommand.toString().equals(on.toString())) {
                    if (acquiredCommand.toString().equals(off.toString())) {
                        onOffCommand = on;
                    } else if (acquiredCommand.toString().equals(on.toString())) {
                        onOffCommand = off;
                    }
                   writeCommand(onOffCommand.getCommandString());
               }

          }

            // timeout is 3 seconds
            if (3000 < delay) {
                // retry
                if (!retry) {
                    // Resending resets lastSendTime, so the second timeout counts from the resend
                    // and the command is given up after more than 6000 ms in all.
                    sendAcquired(true);
                } else {
                    // failed to send attempt 2 times, give up
                    DeviceAccessor.getDefault().commandExecuted(device, acquiredCommand, DeviceCommandResult.TIMEOUT);
                    // release command
                    DeviceAccessor.getDefault().getCommandStack(device).releaseCommand();
                }
            }
        }
    }

    /**
     * awaitingResponse and the start time are set before writing; the string is encoded as
     * ISO-8859-1, one byte per character. Any exception is printed and swallowed, so a failed
     * write still ends in a timeout.
     */
    private void writeCommand(String cmd) {
        try {
            ResponseParser.awaitingResponse = true;
            DeviceStatusAccessorFromWorker.getDefault().setCommunicationStartNano(System.nanoTime(), device.queryStatus());
            output.write(cmd.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The send time and retry flag are recorded before writing, and the timeout checks in run
     * compare against them.
     */
    private void sendAcquired(final boolean retry) {
        DeviceCommand acquiredCommand = DeviceAccessor.getDefault().getCommandStack(device).getAcquiredCommand();
        this.lastSendTime = System.currentTimeMillis();
        this.retry = retry;
        writeCommand(acquiredCommand.getCommandString());
    }
}
