/*
 * Forwards lost packet counts from the worker package to DevicePacketStats.addLostPackets.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.worker.DevicePacketStatsAccessor;

public class DevicePacketStatsAccessorImpl extends DevicePacketStatsAccessor {
    @Override
    protected void add(final int lost, final DevicePacketStats stats) {
        stats.addLostPackets(lost);
    }
}
