package com.weldevik.smarting.example;

import com.weldevik.smarting.common.Device;
import com.weldevik.smarting.common.DeviceStatus;
import com.weldevik.smarting.common.callback.DeviceRecordingCallback;
import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandEnum;
import com.weldevik.smarting.common.command.DeviceCommandResult;
import com.weldevik.smarting.common.worker.ReceiveThread;
import com.weldevik.smarting.common.worker.SendTimerTask;
import com.weldevik.smarting.common.worker.WriteToLogFile;
import com.weldevik.smarting.stubs.AmplifierStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The library's example: the part a calling program writes, a Device over the link to the
 * amplifier (here its stand-in), and a main that runs each job once.
 */
public class ExampleDevice extends Device {

    /**
     * The single link that both the receive thread and the send task are given in init; uninit
     * closes it.
     */
    private final AmplifierStandIn amplifier;
    /**
     * setSelectedChannels replaces the contents of this list, and getSelectedChannels hands out
     * the list itself, so a caller's changes to the returned list show up here too.
     */
    private final List<DeviceChannel> selectedChannels = new ArrayList<DeviceChannel>();
    /**
     * Created in init and cancelled in uninit, so uninit must follow an init.
     */
    private Timer timer;

    public ExampleDevice(final AmplifierStandIn amplifier) {
        this.amplifier = amplifier;
        setName("amplifier stand-in");
    }

    @Override
    public void init(final String connectionString) {
        new ReceiveThread(amplifier, this).start();
        timer = new Timer();
        // A delay of 0 and a period of 10 ms make the send task poll for queued commands as soon
        // as the device starts and about a hundred times a second after that.
        timer.schedule(new SendTimerTask(this, amplifier), 0, 10);
        // The device is reported as initialized only once both workers are running.
        initializeChanged(true);
    }

    @Override
    public void uninit() {
        timer.cancel();
        amplifier.close();
        initializeChanged(false);
    }

    @Override
    public void setSelectedChannels(final List<DeviceChannel> channels) {
        // Clearing first makes the call a replacement, not an append. Order and duplicates in the
        // given list are kept, and a null list makes addAll throw.
        selectedChannels.clear();
        selectedChannels.addAll(channels);
    }

    @Override
    public List<DeviceChannel> getSelectedChannels() {
        return selectedChannels;
    }

    /**
     * Arguments: the output folder and the seconds to record.
     */
    public static void main(final String[] args) throws InterruptedException {
        // args[0] is the output folder and args[1] the whole number of seconds. A missing argument
        // throws ArrayIndexOutOfBoundsException, and a non-integer throws NumberFormatException.
        final File folder = new File(args[0]);
        final int seconds = Integer.parseInt(args[1]);
        // Each channel is named after its enum constant, so the recording labels Fp1 as "Fp1".
        for (final DeviceChannel channel : DeviceChannel.values())
            DeviceChannel.setChannelName(channel.ordinal(), channel.name());
        final double[] impedances = new double[DeviceChannel.values().length];
        for (int i = 0; i < impedances.length; i++)
            impedances[i] = 5 + i;
        final ExampleDevice device = new ExampleDevice(new AmplifierStandIn("1.6", 87, impedances));
        device.setSelectedChannels(Arrays.asList(DeviceChannel.Fp1, DeviceChannel.Cz,
                DeviceChannel.Pz, DeviceChannel.O2));

        final BlockingQueue<DeviceCommandResult> results = new LinkedBlockingQueue<DeviceCommandResult>();
        final BlockingQueue<double[]> impedanceResults = new LinkedBlockingQueue<double[]>();
        // A one-element array lets the data lambda increment a counter, because captured locals
        // must be effectively final.
        final int[] samples = {0};
        final DeviceStatus status = device.queryStatus();
        device.addInitCallback(state -> System.out.println("init: " + state));
        device.addCommandCallback((command, result) -> {
            System.out.println("command " + command.getCommandEnum() + ": " + result);
            results.add(result);
        });
        device.addDataCallback(() -> {
            // Prints on every 500th data callback, at 500, 1000 and so on.
            if (++samples[0] % 500 == 0)
                System.out.println("data: " + samples[0] + " samples");
        });
        device.addBatteryCallback(level -> System.out.println("battery: " + level + " %"));
        device.addImpedanceCallback(values -> {
            System.out.println("impedance: " + values.length + " channels");
            // Only arrays that arrive while the status reports impedance mode are queued. A copy
            // is queued, so later writes to the passed array do not reach it.
            if (status.isImpedanceMode())
                impedanceResults.add(values.clone());
        });
        device.addRecordingCallback(new DeviceRecordingCallback() {
            public void onRecordingStarted() {
                System.out.println("recording started");
            }

            public void onRecordingStopped() {
                System.out.println("recording stopped");
            }

            public void onRecordingError() {
                System.out.println("recording error");
            }

            public void onRecordingElapsedTimeUpdate(final long elapsed) {
                System.out.println("recording: " + elapsed + " s");
            }
        });

        // The folder must exist before the log and the recording are created inside it. The result
        // of mkdirs is ignored.
        folder.mkdirs();
        // The log is opened before init, so the connection is logged from its start.
        WriteToLogFile.createInstance(folder.getPath());
        device.init("stand-in");
        // Each send waits for its result before the next command goes out, so VER, SELECT_CHANNELS
        // and ON are answered in this order.
        send(device, results, new DeviceCommand(DeviceCommandEnum.VER));
        send(device, results, new DeviceCommand(DeviceCommandEnum.SELECT_CHANNELS, device));
        send(device, results, new DeviceCommand(DeviceCommandEnum.ON));
        // Gyro is switched on before recording starts, so the recording gets the three gyro
        // channels.
        status.setGyro(true);
        final File file = new File(folder, "example.bdf");
        // The second argument true records the filtered signal, as
        // filteredRecordingStoresTheOffsetFreeSignal exercises.
        device.startRecording(file.getPath(), true);
        // Each sleep is half the requested time, so the marker falls in the middle. For example,
        // seconds 10 gives two 5000 ms sleeps. The long literal keeps the product from overflowing
        // int.
        Thread.sleep(seconds * 500L);
        device.setMarker((byte) 1, 0xFF0000);
        Thread.sleep(seconds * 500L);
        device.stopRecording();
        send(device, results, new DeviceCommand(DeviceCommandEnum.IMPON));
        // The sweep running when IMPON is answered may hold samples from before it.
        impedanceResults.poll(5, TimeUnit.SECONDS);
        // This waits up to 5 s and gives null if no sweep came, which the printout below turns
        // into NaN.
        final double[] measured = impedanceResults.poll(5, TimeUnit.SECONDS);
        send(device, results, new DeviceCommand(DeviceCommandEnum.IMPOFF));
        // The battery level is read while the device is still on, before OFF.
        final byte battery = status.getBatteryLevel();
        send(device, results, new DeviceCommand(DeviceCommandEnum.OFF));
        // The device is uninitialized before the log is destroyed, so shutdown can still be
        // logged.
        device.uninit();
        WriteToLogFile.destroyInstance();

        System.out.println("firmware version: " + status.getFirmwareVersion());
        System.out.println("battery: " + battery + " %");
        System.out.println("lost packets: " + device.getDevicePacketStats().getLostPacketsTotal()
                + " (" + device.getDevicePacketStats().getLostPacketsPercentage() + " %)");
        // measured is indexed by channel ordinal, because the impedance callback delivers one
        // value per channel in that order.
        for (final DeviceChannel channel : device.getSelectedChannels())
            System.out.printf("impedance %s: %.2f kOhm%n", channel,
                    measured == null ? Double.NaN : measured[channel.ordinal()]);
        System.out.println("recording: " + file.getAbsolutePath());
    }

    /**
     * Sends one command and waits up to 10 s for a result, which is then thrown away. On a timeout
     * poll returns null and the session goes on, and a late result is taken by the next send
     * instead.
     */
    private static void send(final Device device, final BlockingQueue<DeviceCommandResult> results,
                             final DeviceCommand command) throws InterruptedException {
        device.sendCommand(command);
        results.poll(10, TimeUnit.SECONDS);
    }
}
