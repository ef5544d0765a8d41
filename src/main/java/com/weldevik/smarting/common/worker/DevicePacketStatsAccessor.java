/*
 * Holds one process-wide implementation used to add lost-packet counts to a DevicePacketStats.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.DevicePacketStats;

/**
 * Device packet stats accessor.
 */
public abstract class DevicePacketStatsAccessor {

    private static volatile DevicePacketStatsAccessor defaultInstance;

    public static DevicePacketStatsAccessor getDefault() {
        DevicePacketStatsAccessor result = defaultInstance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    /**
     * Can be set only once; a second call throws IllegalStateException.
     */
    public static void setDefault(DevicePacketStatsAccessor im) {
        if (defaultInstance != null) {
            throw new IllegalStateException();
        }
        defaultInstance = im;
    }

    protected abstract void add(int lostPackets, DevicePacketStats packetStats);
}
