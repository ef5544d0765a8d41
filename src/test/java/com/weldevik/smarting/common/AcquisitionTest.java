/*
 * Feeds hand-built packets straight to a MinimalDevice's receiver and checks the results in its
 * buffers and packet statistics. The tests cover filling and counting of packet-counter gaps, gyro
 * scaling switched by the firmware version answer, and ring buffers that read oldest first once
 * full.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class AcquisitionTest {

    /**
     * Channel counts are counter * 100, so each sample shows which packet it came from or repeats.
     */
    private static void feedCounters(final MinimalDevice device, final int... counters) {
        for (final int counter : counters)
            device.feed(MinimalDevice.packet(counter, counter * 100, 0));
    }

    @Test
    public void lostPacketsAreFilledWithRepeatsAndCounted() {
        final MinimalDevice device = new MinimalDevice();
        // The gap 12 to 14 is three lost packets. Three more copies of packet 15 are stored after
        // it, which makes six samples and three lost.
        feedCounters(device, 10, 11, 15);
        final DeviceChannelBuffer raw = device.getBuffer().getBufferRaw(DeviceChannel.Fp1);
        assertEquals(6, raw.getLength());
        final double[] expectedCounters = {10, 11, 15, 15, 15, 15};
        for (int i = 0; i < expectedCounters.length; i++)
            assertEquals(expectedCounters[i] * 100 * MinimalDevice.UV_PER_COUNT, raw.get(i), 1e-3);
        assertEquals(3, device.getDevicePacketStats().getLostPacketsTotal());

        // From 15 to 115 there are 99 more lost packets, 102 in total. The expected percentage is
        // 102 * 100 / 2500, which is 4 by integer division.
        feedCounters(device, 115);
        assertEquals(102, device.getDevicePacketStats().getLostPacketsTotal());
        assertEquals(102 * 100 / 2500, device.getDevicePacketStats().getLostPacketsPercentage());

        final MinimalDevice wrapped = new MinimalDevice();
        // The counter wraps at 65536. After 65530 the values 65531 to 65535 and 0 to 2 are lost,
        // which is 8 packets, so the buffer holds 2 + 8 = 10 samples.
        feedCounters(wrapped, 65530, 3);
        assertEquals(10, wrapped.getBuffer().getBufferRaw(DeviceChannel.Fp1).getLength());
        assertEquals(8, wrapped.getDevicePacketStats().getLostPacketsTotal());
    }

    @Test
    public void gyroScaleFollowsTheFirmwareVersionAnswer() {
        final MinimalDevice device = new MinimalDevice();
        final DeviceChannelBuffer gyroX = device.getBuffer().getGyroXbuffer();
        // The answer's bytes enter the packet block, so the packet after it is lost to framing.
        device.feed(">Ver 1.5<");
        device.feed(MinimalDevice.packet(1, 0, 1000));
        device.feed(MinimalDevice.packet(2, 0, 1000));
        assertEquals("1.5", device.queryStatus().getFirmwareVersion());
        // A gyro count of 1000 scales to 8.75 after version 1.5 and to 70 after 1.6. Z carries
        // 2000, so it scales to 140.
        assertEquals(8.75, gyroX.getAtCursor(), 1e-4);
        assertEquals(-8.75, device.getBuffer().getGyroYbuffer().getAtCursor(), 1e-4);

        device.feed(">Ver 1.6<");
        device.feed(MinimalDevice.packet(3, 0, 1000));
        device.feed(MinimalDevice.packet(4, 0, 1000));
        assertEquals(70, gyroX.getAtCursor(), 1e-4);
        assertEquals(140, device.getBuffer().getGyroZbuffer().getAtCursor(), 1e-4);
    }

    @Test
    public void fullRingsReadOldestFirst() {
        // The sample ring keeps only the last 256 of 15100 values, so it starts at 14844. The
        // timestamp ring keeps 15000, so it starts at 100.
        final DeviceChannelBuffer samples = new DeviceChannelBuffer(256);
        final TimestampsBuffer timestamps = new TimestampsBuffer(15000);
        for (int i = 0; i < 15100; i++) {
            samples.add(i);
            timestamps.add(i);
        }
        assertEquals(256, samples.getLength());
        assertEquals(15100 - 256, samples.get(0), 0);
        assertEquals(15099, samples.get(255), 0);
        assertEquals(100, timestamps.get(0), 0);
        assertEquals(15099, timestamps.get(14999), 0);
        try {
            samples.get(samples.getLength());
            fail("a position past the stored samples was read");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            timestamps.get(timestamps.getLength());
            fail("a position past the stored timestamps was read");
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
