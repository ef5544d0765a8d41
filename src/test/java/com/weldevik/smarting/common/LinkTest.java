package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandEnum;
import com.weldevik.smarting.common.command.DeviceCommandResult;
import com.weldevik.smarting.common.worker.FFT;
import com.weldevik.smarting.common.worker.SendTimerTask;
import com.weldevik.smarting.example.ExampleDevice;
import com.weldevik.smarting.stubs.AmplifierStandIn;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The jobs over the link, through the example's Device and the amplifier's stand-in.
 */
public class LinkTest {

    /**
     * Channel i is given an impedance of 3 + 2 * i, so the values run 3, 5, 7 and so on up to 49.
     */
    private static final double[] IMPEDANCES = new double[24];

    static {
        for (int i = 0; i < IMPEDANCES.length; i++)
            IMPEDANCES[i] = 3 + 2 * i;
    }

    private final List<ExampleDevice> devices = new ArrayList<ExampleDevice>();
    private final BlockingQueue<DeviceCommandResult> results = new LinkedBlockingQueue<DeviceCommandResult>();

    /**
     * The command callback is added before init, so no result can arrive before it is listening.
     */
    private ExampleDevice connect(final String firmwareVersion) {
        final ExampleDevice device = new ExampleDevice(new AmplifierStandIn(firmwareVersion, 87, IMPEDANCES));
        device.addCommandCallback((command, result) -> results.add(result));
        device.init("stand-in");
        devices.add(device);
        return device;
    }

    /**
     * Returns the next result in the shared queue, or null after 10 s without one.
     */
    private DeviceCommandResult send(final Device device, final DeviceCommand command) throws InterruptedException {
        device.sendCommand(command);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @After
    public void disconnect() {
        for (final ExampleDevice device : devices)
            device.uninit();
    }

    @Test
    public void commandsEndInSuccessOrError() throws Exception {
        final ExampleDevice device = connect("1.6");
        assertEquals(DeviceCommandResult.SUCCESS, send(device, new DeviceCommand(DeviceCommandEnum.TEST)));
        assertTrue(device.queryStatus().isTestMode());

        device.setSelectedChannels(Arrays.asList(DeviceChannel.Fp1, DeviceChannel.Cz, DeviceChannel.O1));
        final DeviceCommand select = new DeviceCommand(DeviceCommandEnum.SELECT_CHANNELS, device);
        // The three selected channels become set bits in the three characters between "SC" and
        // "<", giving the values 129, 0 and 64.
        assertEquals(">SC" + (char) 129 + (char) 0 + (char) 64 + "<", select.getCommandString());
        assertEquals(DeviceCommandResult.SUCCESS, send(device, select));

        // A SELECT_CHANNELS command built from a string instead of a device is answered with
        // ERROR.
        assertEquals(DeviceCommandResult.ERROR,
                send(device, new DeviceCommand(DeviceCommandEnum.SELECT_CHANNELS, "xx")));
    }

    @Test
    public void unansweredCommandIsWrittenTwiceThenTimesOut() throws Exception {
        // No init here, so nothing reads answers. The hand-run task writes each command into the
        // list instead of a link.
        final ExampleDevice device = new ExampleDevice(new AmplifierStandIn("1.6", 87, IMPEDANCES));
        device.addCommandCallback((command, result) -> results.add(result));
        final List<String> written = new ArrayList<String>();
        final SendTimerTask task = new SendTimerTask(device, data -> written.add(new String(data)));
        device.sendCommand(new DeviceCommand(DeviceCommandEnum.TEST));
        // The first run writes the command. A run after 3.1 s with no answer writes it again, and
        // a run after another 3.1 s writes nothing and reports TIMEOUT.
        task.run();
        Thread.sleep(3100);
        task.run();
        Thread.sleep(3100);
        task.run();
        assertEquals(Arrays.asList(">TEST<", ">TEST<"), written);
        assertEquals(DeviceCommandResult.TIMEOUT, results.poll());
        // The command never succeeded, so test mode stays off.
        assertFalse(device.queryStatus().isTestMode());
    }

    @Test
    public void versionAnswerSetsFirmwareAndOldFirmwareFlag() throws Exception {
        // Firmware 1.5 must be flagged as old and 2.6 must not.
        final ExampleDevice old = connect("1.5");
        final ExampleDevice current = connect("2.6");
        assertEquals(DeviceCommandResult.SUCCESS, send(old, new DeviceCommand(DeviceCommandEnum.VER)));
        assertEquals(DeviceCommandResult.SUCCESS, send(current, new DeviceCommand(DeviceCommandEnum.VER)));
        assertEquals("1.5", old.queryStatus().getFirmwareVersion());
        assertTrue(old.queryStatus().isOldFirmware());
        assertEquals("2.6", current.queryStatus().getFirmwareVersion());
        assertFalse(current.queryStatus().isOldFirmware());
    }

    @Test
    public void acquisitionFillsRawBuffersInMicrovolts() throws Exception {
        final ExampleDevice device = connect("1.6");
        final BlockingQueue<Byte> battery = new LinkedBlockingQueue<Byte>();
        final int[] data = {0};
        device.addBatteryCallback(battery::add);
        device.addDataCallback(() -> data[0]++);
        assertEquals(DeviceCommandResult.SUCCESS, send(device, new DeviceCommand(DeviceCommandEnum.ON)));
        assertTrue(device.queryStatus().isAcquisition());
        assertEquals(Byte.valueOf((byte) 87), battery.poll(5, TimeUnit.SECONDS));
        Thread.sleep(1000);
        // More than 300 data callbacks within about one second of acquisition.
        assertTrue(data[0] > 300);
        for (final DeviceChannel channel : DeviceChannel.values()) {
            final DeviceChannelBuffer raw = device.getBuffer().getBufferRaw(channel);
            final int length = raw.getLength();
            double sum = 0, min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (int i = length - 250; i < length; i++) {
                sum += raw.get(i);
                min = Math.min(min, raw.get(i));
                max = Math.max(max, raw.get(i));
            }
            final double offset = AmplifierStandIn.OFFSET_STEP_UV * (channel.ordinal() + 1);
            assertEquals(offset, sum / 250, 5);
            assertEquals(2 * AmplifierStandIn.SINE_UV, max - min, 5);
        }
    }

    @Test
    public void impedanceModeReportsTheElectrodeImpedances() throws Exception {
        final ExampleDevice device = connect("1.6");
        final BlockingQueue<double[]> impedances = new LinkedBlockingQueue<double[]>();
        device.addImpedanceCallback(values -> {
            // Arrays that arrive outside impedance mode are ignored.
            if (device.queryStatus().isImpedanceMode())
                impedances.add(values.clone());
        });
        assertEquals(DeviceCommandResult.SUCCESS, send(device, new DeviceCommand(DeviceCommandEnum.ON)));
        assertEquals(DeviceCommandResult.SUCCESS, send(device, new DeviceCommand(DeviceCommandEnum.IMPON)));
        // the sweep running when IMPON is answered may hold samples from before it
        impedances.poll(5, TimeUnit.SECONDS);
        final double[] measured = impedances.poll(5, TimeUnit.SECONDS);
        for (int i = 0; i < IMPEDANCES.length; i++)
            assertEquals(IMPEDANCES[i], measured[i], IMPEDANCES[i] * 0.05);

        // the transform behind it takes a power-of-two length above the 256 used here too
        final float[] re = new float[512], im = new float[512];
        for (int i = 0; i < re.length; i++)
            re[i] = (float) Math.cos(2 * Math.PI * 128 * i / 512);
        FFT.fft(re, im, true);
        assertEquals(Math.sqrt(512) / 2, Math.hypot(re[128], im[128]), 1e-3);
    }

    @Test
    public void failedReplyPatternsStayFailed() {
        final MinimalDevice device = new MinimalDevice();
        device.addCommandCallback((command, result) -> results.add(result));
        device.sendCommand(new DeviceCommand(DeviceCommandEnum.TEST));
        // The command is taken off the stack as if it had been written, so fed replies are matched
        // against it.
        device.getCommandStack().acquireCommand();
        // Neither ">EK<" nor ">OKR<" counts as an answer, so no result is reported until ">OK<"
        // arrives.
        device.feed(">EK<");
        device.feed(">OKR<");
        assertNull(results.poll());
        device.feed(">OK<");
        assertEquals(DeviceCommandResult.SUCCESS, results.poll());
    }
}
