/*
 * Tracks lost packets as a running total and over a rolling window of the last 2500 addLostPackets
 * calls. The worker feeds it through DevicePacketStatsAccessorImpl, and Device resets it on each
 * successful ON command.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.worker.DevicePacketStatsAccessor;

public class DevicePacketStats {

    private static final int SAMPLES_PER_SECOND = 500;
    private static final int SECONDS = 5;
    private static final int NUM_SAMPLES = SAMPLES_PER_SECOND * SECONDS;

    private int[] lossWindow = new int[NUM_SAMPLES];
    private int writeIndex = 0;
    private int lostPacketsTotal = 0;

    static {
        DevicePacketStatsAccessor.setDefault(new DevicePacketStatsAccessorImpl());
    }

    void addLostPackets(final int lost) {
        lossWindow[writeIndex] = lost;
        lostPacketsTotal += lost;
        if (writeIndex + 1 < NUM_SAMPLES)
            writeIndex++;
        else
            writeIndex = 0;
    }

    private int sumLossWindow() {
        int sum = 0;
        for (int i = 0; i < NUM_SAMPLES; i++)
            sum += lossWindow[i];
        return sum;
    }

    public int getLostPacketsPercentage() {
        // Integer percentage over the window slots: 25 lost across the window gives 25 * 100 /
        // 2500 = 1, while 24 gives 0.
        return sumLossWindow() * 100 / NUM_SAMPLES;
    }

    public int getLostPacketsTotal() {
        return lostPacketsTotal;
    }

    void reset() {
        for (int i = 0; i < lossWindow.length; i++)
            lossWindow[i] = 0;
        lostPacketsTotal = 0;
        writeIndex = 0;
    }
}
