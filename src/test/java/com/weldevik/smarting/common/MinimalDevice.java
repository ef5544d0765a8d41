package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.worker.ReceiveThread;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The least a caller writes: a Device whose link bytes the test hands to a ReceiveThread itself.
 */
class MinimalDevice extends Device {

    /**
     * 8388607 is the largest 24-bit two's-complement value; one count is about 0.02235 µV.
     */
    static final double UV_PER_COUNT = 4.5 / 8388607 / 24 * 1e6;

    private final List<DeviceChannel> channels = new ArrayList<DeviceChannel>();
    /**
     * There is no amplifier and the thread is never started: the test calls onRead itself, on its
     * own thread.
     */
    private final ReceiveThread receiver = new ReceiveThread(null, this);

    MinimalDevice() {
        // Bytes that no packet starts with end whatever block an earlier test left half read.
        feed(new byte[83]);
    }

    @Override
    public void init(final String connectionString) {
    }

    @Override
    public void uninit() {
    }

    @Override
    public void setSelectedChannels(final List<DeviceChannel> selected) {
        channels.clear();
        channels.addAll(selected);
    }

    @Override
    public List<DeviceChannel> getSelectedChannels() {
        return channels;
    }

    void feed(final byte[] bytes) {
        receiver.onRead(bytes, bytes.length);
    }

    void feed(final String text) {
        feed(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Channel i carries count + i, gyro X the given count, Y and Z its negation and double.
     */
    static byte[] packet(final int counter, final int count, final int gyroX) {
        // Layout: '>' at 0, 24 channels of 3 big-endian bytes from 1, counter low byte at 73,
        // three 2-byte big-endian gyro values from 74, counter high byte at 81, '<' at 82.
        final byte[] p = new byte[83];
        p[0] = '>';
        for (int i = 0; i < 24; i++) {
            final int c = count + i;
            p[3 * i + 1] = (byte) (c >> 16);
            p[3 * i + 2] = (byte) (c >> 8);
            p[3 * i + 3] = (byte) c;
        }
        p[73] = (byte) counter;
        final int[] gyro = {gyroX, -gyroX, 2 * gyroX};
        for (int i = 0; i < 3; i++) {
            p[74 + 2 * i] = (byte) (gyro[i] >> 8);
            p[75 + 2 * i] = (byte) gyro[i];
        }
        p[80] = 50;
        p[81] = (byte) (counter >> 8);
        p[82] = '<';
        return p;
    }
}
