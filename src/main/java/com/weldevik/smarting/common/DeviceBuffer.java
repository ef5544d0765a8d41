/*
 * Holds fixed-size rolling buffers of decoded device samples: raw, filtered and impedance values
 * per channel, three gyro axes, markers, sample counts, the two time fields and computed
 * timestamps. putData, reached through DeviceBufferAccessorImpl, decodes one packet and appends
 * one value to each of those buffers. When filtering is on, each channel sample is first run
 * through that channel's own IIR filter. The shared DeviceStatus supplies the firmware flag for
 * gyro scaling and the communication times used to build timestamps. reset clears the buffers,
 * recreates the filters and makes the next putData restart the timestamp sequence.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.worker.DeviceBufferAccessor;

public class DeviceBuffer {

    private final DeviceChannelBuffer[] filteredBuffers;
    private final DeviceChannelBuffer[] impedanceBuffers;
    private final DeviceChannelBuffer[] rawBuffers;
    private final DeviceChannelBuffer gyroXBuffer;
    private final DeviceChannelBuffer gyroYBuffer;
    private final DeviceChannelBuffer gyroZBuffer;
    private final DeviceChannelBuffer spareBuffer1;
    private final DeviceChannelBuffer spareBuffer2;
    private final DeviceChannelBuffer spareBuffer3;
    private final DeviceChannelBuffer sampleCountBuffer;
    private final DeviceChannelBuffer milliBuffer;
    private final DeviceChannelBuffer nanoBuffer;
    private final DeviceChannelBuffer markersBuffer;
    private final TimestampsBuffer timestampBuffer;
    /**
     * One filter per channel, indexed by ordinal, applied only while filtering is set.
     */
    private IIR[] filters = new IIR[DeviceChannel.values().length];
    private boolean filtering;
    private DeviceStatus status;

    static {
        DeviceBufferAccessor.setDefault(new DeviceBufferAccessorImpl());
    }

    void setFiltering(final boolean filtering) {
        this.filtering = filtering;
    }

    DeviceBuffer(final DeviceStatus status) {
        filteredBuffers = new DeviceChannelBuffer[DeviceChannel.values().length];
        impedanceBuffers = new DeviceChannelBuffer[DeviceChannel.values().length];
        rawBuffers = new DeviceChannelBuffer[DeviceChannel.values().length];
        for (final DeviceChannel channel : DeviceChannel.values()) {
            // Raw and filtered buffers keep 15000 values per channel; the impedance buffers keep
            // only the latest 256.
            filteredBuffers[channel.ordinal()] = new DeviceChannelBuffer(15000);
            rawBuffers[channel.ordinal()] = new DeviceChannelBuffer(15000);
            impedanceBuffers[channel.ordinal()] = new DeviceChannelBuffer(256);
        }
        gyroXBuffer = new DeviceChannelBuffer(15000);
        gyroYBuffer = new DeviceChannelBuffer(15000);
        gyroZBuffer = new DeviceChannelBuffer(15000);
        spareBuffer1 = new DeviceChannelBuffer(15000);
        spareBuffer2 = new DeviceChannelBuffer(15000);
        spareBuffer3 = new DeviceChannelBuffer(15000);
        markersBuffer = new DeviceChannelBuffer(15000);
        sampleCountBuffer = new DeviceChannelBuffer(15000);
        milliBuffer = new DeviceChannelBuffer(15000);
        nanoBuffer = new DeviceChannelBuffer(15000);
        timestampBuffer = new TimestampsBuffer(15000);
        this.status = status;
        reset();
    }

    public TimestampsBuffer getTimestampBuffer() {
        return timestampBuffer;
    }

    /**
     * Returns channel data, filtered when filtering is enabled
     */
    public DeviceChannelBuffer getBufferFiltered(final DeviceChannel channel) {
        return filteredBuffers[channel.ordinal()];
    }

    /**
     * Returns channel raw data (without filtering)
     */
    public DeviceChannelBuffer getBufferRaw(final DeviceChannel channel) {
        return rawBuffers[channel.ordinal()];
    }

    /**
     * Returns buffers with data used to calculate electrode impedance in impedance mode
     */
    DeviceChannelBuffer getImpedanceBuffer(final DeviceChannel channel) {
        return impedanceBuffers[channel.ordinal()];
    }

    public DeviceChannelBuffer getGyroXbuffer() {
        return gyroXBuffer;
    }

    public DeviceChannelBuffer getGyroYbuffer() {
        return gyroYBuffer;
    }

    public DeviceChannelBuffer getGyroZbuffer() {
        return gyroZBuffer;
    }

    /**
     * Returns buffer with markers
     */
    public DeviceChannelBuffer getMarkersBuffer() {
        return markersBuffer;
    }

    void addMarker(final int markerColor) {
        markersBuffer.add(markerColor);
    }

    /**
     * Each channel's 24-bit value comes from three consecutive bytes starting at index 1: channel
     * 0 uses bytes 1 to 3, channel 1 uses 4 to 6. The gyro axes come from bytes 74 to 79 as
     * high-byte-first pairs.
     */
    void putData(final byte[] buff_us, final float mili, final float nano, final float count) {
        for (int i = 0; i < DeviceChannel.values().length; i++) {
            final float sample = convert24BitSample(buff_us[(i * 3 + 1)], buff_us[(i * 3 + 2)],
                    buff_us[(i * 3 + 3)]);
            impedanceBuffers[i].add(sample);
            rawBuffers[i].add(sample);
            // Raw buffers always keep the unfiltered value; filtered buffers hold the filter
            // output only while filtering is on, and the raw value otherwise.
            final float filteredSample = filtering ? (float) filters[i].filtered(sample) : sample;
            filteredBuffers[i].add(filteredSample);
        }

        gyroXBuffer.add(convert16BitSample(buff_us[74], buff_us[75]));
        gyroYBuffer.add(convert16BitSample(buff_us[76], buff_us[77]));
        gyroZBuffer.add(convert16BitSample(buff_us[78], buff_us[79]));
        // A 0 is appended for every packet so the marker buffer advances with the data; addMarker
        // appends marker colours.
        markersBuffer.add(0.0f);
        // The sample count buffer is empty only after reset, so that packet anchors the timestamp
        // sequence, and later packets add timeStep to it.
        if (sampleCountBuffer.getLength() == 0) {
            currentTimestamp = computeInitialTimestamp();
            timestampBuffer.add(currentTimestamp);
        } else {
            timestampBuffer.add(advanceTimestamp(count));
        }
        sampleCountBuffer.add(count);
        milliBuffer.add(mili);
        nanoBuffer.add(nano);
    }

    private double computeInitialTimestamp() {
        // The start time is the midpoint of the communication start and end nanosecond values,
        // converted to seconds; the step is the status's current timestamp in seconds, divided by
        // 10.
        double initialTimestamp = status.getCommunicationMidpoint() / 1000000000.0;
        timeStep = (status.getCurrentTimestamp() / 1000000000.0f);
        timeStep /= 10;
        return initialTimestamp;
    }

    private double timeStep = 0;
    private double currentTimestamp = 0;

    private double advanceTimestamp(float sampleCount) {
        // The step is re-read only when the count is above 30000 and a multiple of 1000: 31000
        // refreshes it, while 30000 and 31001 do not.
        if (sampleCount > 30000 && sampleCount % 1000 == 0) {
            timeStep = (status.getCurrentTimestamp() / 1000000000.0f);
            timeStep /= 10.0;
        }
        currentTimestamp += timeStep;
        return currentTimestamp;
    }

    private float convert24BitSample(final byte val_3, final byte val_2, final byte val_1) {
        final int eval_3 = val_3 & 0xFF;
        final int eval_2 = val_2 & 0xFF;
        final int eval_1 = val_1 & 0xFF;
        // Bytes combine high to low into an unsigned value from 0 to 16777215; anything above
        // 8388607 is shifted down by 16777216 to give the two's-complement value, so 0x80 0x00
        // 0x00 becomes -8388608, which scales to about -187500 microvolts.
        int val = (eval_3 << 16) + (eval_2 << 8) + eval_1;
        final int z = 23;
        if (val > (Math.pow(2, z) - 1))
            val = (int) (val - Math.pow(2, (z + 1)));
        final int G = 24;

        // signed 24-bit value converted to microvolts
        float uV = val * (4.5f / ((float) Math.pow(2, z) - 1f) / G) * 1000000f;
        return uV;
    }

    private float convert16BitSample(byte val_2, byte val_1) {
        // Old firmware uses a different gyro scale; the flag is read for every sample.
        final float resolutionScale = status.isOldFirmware() ? 0.00875f : 0.07f;
        final int eval_2 = (val_2 & 0xFF) << 8;
        final int eval_1 = val_1 & 0xFF;
        // Combined as an unsigned value from 0 to 65535 and then made signed: 0xFF 0xFF gives
        // 65535, then -1, so -0.07 with the newer scale or -0.00875 with old firmware.
        final int val = eval_2 + eval_1;

        float uV;
        if (val > 32767)
            uV = (val - 65536) * resolutionScale;
        else
            uV = val * resolutionScale;
        return uV;
    }

    void reset() {
        for (final DeviceChannelBuffer filteredBuffer : filteredBuffers) {
            filteredBuffer.reset();
        }
        for (final DeviceChannelBuffer rawBuffer : rawBuffers) {
            rawBuffer.reset();
        }
        gyroXBuffer.reset();
        gyroYBuffer.reset();
        gyroZBuffer.reset();
        spareBuffer1.reset();
        spareBuffer2.reset();
        spareBuffer3.reset();
        markersBuffer.reset();
        sampleCountBuffer.reset();
        milliBuffer.reset();
        nanoBuffer.reset();
        timestampBuffer.reset();
        // Fresh IIR instances drop the filter history of the previous acquisition.
        for (final DeviceChannel channel : DeviceChannel.values())
            filters[channel.ordinal()] = new IIR();
    }
}
