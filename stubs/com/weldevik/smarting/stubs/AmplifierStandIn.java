package com.weldevik.smarting.stubs;

import com.weldevik.smarting.common.DeviceDataInput;
import com.weldevik.smarting.common.DeviceDataOutput;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the 24-channel EEG amplifier, which is a device and is not rebuilt here. It plays
 * the amplifier's end of the serial link so that the library can run without hardware: it takes
 * one command per write, answers it, and while streaming sends 83-byte packets paced by the clock.
 * Channel i carries an electrode offset of 1000 * (i + 1) uV plus a 10 Hz sine of 50 uV; in
 * impedance mode also a sine at a quarter of the rate of 6 nA times (its electrode impedance +
 * 4.7 kOhm).
 */
public class AmplifierStandIn implements DeviceDataInput, DeviceDataOutput {

    public static final double OFFSET_STEP_UV = 1000;
    public static final double SINE_UV = 50;
    private static final double UV_PER_COUNT = 4.5 / 8388607 / 24 * 1e6;

    private final String firmwareVersion;
    private final int batteryLevel;
    private final double[] impedancesKOhm;
    private final Queue<byte[]> answers = new ConcurrentLinkedQueue<byte[]>();
    private volatile boolean streaming;
    private volatile boolean impedanceMode;
    private volatile boolean closed;
    private volatile int rate = 500;
    private int counter;
    private long sampleIndex;

    public AmplifierStandIn(final String firmwareVersion, final int batteryLevel,
                            final double[] impedancesKOhm) {
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
        this.impedancesKOhm = impedancesKOhm.clone();
    }

    @Override
    public void write(final byte[] data) {
        final String command = new String(data, StandardCharsets.ISO_8859_1);
        boolean taken = true;
        if (command.equals(">ON<")) {
            streaming = true;
        } else if (command.equals(">OFF<")) {
            streaming = false;
        } else if (command.equals(">VER<")) {
            answer(">Ver " + firmwareVersion + "<");
            return;
        } else if (command.equals(">IMPON<") || command.equals(">IMPOFF<")) {
            impedanceMode = command.equals(">IMPON<");
        } else if (command.equals(">500<") || command.equals(">250<")) {
            rate = Integer.parseInt(command.substring(1, 4));
        } else {
            taken = command.length() == 7 && command.startsWith(">SC") && command.endsWith("<")
                    || command.matches(">(TEST|NORMAL|REFON|REFOFF|NOISE)<");
        }
        answer(taken ? ">OK<" : ">ERR<");
    }

    private void answer(final String text) {
        answers.add(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * The link's one byte stream, in the caller's thread until close(): pending answers between
     * packets, and packets at the set rate while streaming.
     */
    @Override
    public void read(final Callback callback) {
        long due = System.nanoTime();
        while (!closed) {
            byte[] bytes;
            while ((bytes = answers.poll()) != null)
                callback.onRead(bytes, bytes.length);
            final long now = System.nanoTime();
            if (!streaming)
                due = now;
            while (streaming && due <= now && answers.isEmpty()) {
                bytes = packet();
                callback.onRead(bytes, bytes.length);
                due += 1000000000L / rate;
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        closed = true;
    }

    private byte[] packet() {
        final byte[] p = new byte[83];
        p[0] = '>';
        final double seconds = (double) sampleIndex / rate;
        for (int i = 0; i < 24; i++) {
            double uV = OFFSET_STEP_UV * (i + 1) + SINE_UV * Math.sin(2 * Math.PI * 10 * seconds);
            if (impedanceMode)
                uV += 6e-3 * (impedancesKOhm[i] * 1000 + 4700) * Math.sin(Math.PI / 2 * sampleIndex + Math.PI / 4);
            final int count = (int) Math.round(uV / UV_PER_COUNT);
            p[3 * i + 1] = (byte) (count >> 16);
            p[3 * i + 2] = (byte) (count >> 8);
            p[3 * i + 3] = (byte) count;
        }
        p[73] = (byte) counter;
        for (int axis = 0; axis < 3; axis++) {
            final int gyro = (int) (1000 * Math.sin(2 * Math.PI * (axis + 1) * seconds / 10));
            p[74 + 2 * axis] = (byte) (gyro >> 8);
            p[75 + 2 * axis] = (byte) gyro;
        }
        p[80] = (byte) (batteryLevel & 127);
        p[81] = (byte) (counter >> 8);
        p[82] = '<';
        counter = (counter + 1) & 0xFFFF;
        sampleIndex++;
        return p;
    }
}
