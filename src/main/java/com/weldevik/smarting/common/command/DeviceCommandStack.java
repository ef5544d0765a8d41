/*
 * A first-in first-out queue that hands out one command at a time. After acquireCommand takes the
 * head, releaseCommand must be called before the next acquire.
 */
package com.weldevik.smarting.common.command;

import java.util.ArrayList;
import java.util.List;

public class DeviceCommandStack {

    private List<DeviceCommand> queue;
    private DeviceCommand acquired = null;

    public DeviceCommandStack() {
        queue = new ArrayList<>();
    }

    public void push(DeviceCommand command) {
        queue.add(command);
    }

    /**
     * Throws while a command is still held. Returns null when the queue is empty and nothing is
     * held.
     */
    public DeviceCommand acquireCommand() {
        if (acquired != null)
            throw new IllegalStateException("Previous command did not finish execution.");
        if (queue.size() > 0) {
            acquired = queue.get(0);
            queue.remove(0);
        }
        return acquired;
    }

    public void releaseCommand() {
        acquired = null;
    }

    /**
     * Only pending commands are dropped; a command that is currently acquired stays held until it
     * is released.
     */
    public void clear() {
        queue.clear();
    }

    public int getSize() {
        return queue.size();
    }

    public DeviceCommand getAcquiredCommand() {
        return acquired;
    }
}
