/*
 * Feeds 3000 packets, six seconds at 500 Hz, carrying a 10 Hz sine of 2000 counts on an offset of
 * 400000, with filtering on. Over the last 500 samples, the raw mean must sit at the offset in
 * microvolts. The filtered mean must be near zero, and the filtered peak must be near the sine's
 * amplitude.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class FilteringTest {

    @Test
    public void filteredBufferLosesTheOffsetAndKeepsTheSine() {
        final MinimalDevice device = new MinimalDevice();
        device.setFiltering(true);
        final int offset = 400000;
        final int amplitude = 2000;
        for (int n = 0; n < 3000; n++) {
            final double sine = Math.sin(2 * Math.PI * 10 * n / 500.0);
            device.feed(MinimalDevice.packet(n, offset + (int) Math.round(amplitude * sine), 0));
        }
        final DeviceChannelBuffer raw = device.getBuffer().getBufferRaw(DeviceChannel.Fp1);
        final DeviceChannelBuffer filtered = device.getBuffer().getBufferFiltered(DeviceChannel.Fp1);
        assertEquals(3000, raw.getLength());
        double rawSum = 0, filteredSum = 0, filteredPeak = 0;
        // Only the last 500 samples are used, long after the filter's start-up transient from the
        // offset step has died away.
        for (int i = 2500; i < 3000; i++) {
            rawSum += raw.get(i);
            filteredSum += filtered.get(i);
            filteredPeak = Math.max(filteredPeak, Math.abs(filtered.get(i)));
        }
        assertEquals(offset * MinimalDevice.UV_PER_COUNT, rawSum / 500, 0.5);
        assertEquals(0, filteredSum / 500, 0.5);
        assertEquals(amplitude * MinimalDevice.UV_PER_COUNT, filteredPeak, 2.0);
    }
}
