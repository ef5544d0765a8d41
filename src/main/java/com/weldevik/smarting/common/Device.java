/*
 * Models one acquisition device on top of subclass-specific connection code. Subclasses implement
 * init, uninit and channel selection. This class owns the shared DeviceStatus, the DeviceBuffer
 * built on that status, packet statistics, a Recorder, a command stack and six callback lists.
 * Commands enter through sendCommand onto the stack, and results, incoming data, impedance values
 * and battery levels come back through package-private handlers that the static initializer
 * exposes via DeviceAccessorImpl. Samples and markers reach the recorder only between
 * startRecording and stopRecording.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.callback.DeviceBatteryCallback;
import com.weldevik.smarting.common.callback.DeviceCommandCallback;
import com.weldevik.smarting.common.callback.DeviceDataCallback;
import com.weldevik.smarting.common.callback.DeviceImpedanceCallback;
import com.weldevik.smarting.common.callback.DeviceInitCallback;
import com.weldevik.smarting.common.callback.DeviceRecordingCallback;
import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.command.DeviceCommand;
import com.weldevik.smarting.common.command.DeviceCommandResult;
import com.weldevik.smarting.common.command.DeviceCommandStack;
import com.weldevik.smarting.common.worker.DeviceAccessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Device {

    private String name;

    public String getName() {
        return this.name;
    }

    protected void setName(final String name) {
        this.name = name;
    }

    /**
     * The same DeviceStatus instance is handed to the buffer, so the buffer reads the firmware
     * flag and timing values that the worker writes into this status.
     */
    private final DeviceStatus status = new DeviceStatus();
    private final DeviceBuffer buffer = new DeviceBuffer(status);
    private DevicePacketStats packetStats;
    private final List<DeviceCommandCallback> commandCallbacks;
    private final List<DeviceInitCallback> initCallbacks;
    private final List<DeviceDataCallback> dataCallbacks;
    private final List<DeviceBatteryCallback> batteryCallbacks;
    private final List<DeviceImpedanceCallback> impedanceCallbacks;
    private final List<DeviceRecordingCallback> recordingCallbacks;
    private final Recorder recorder;
    private final DeviceCommandStack commandStack = new DeviceCommandStack();
    /**
     * Last whole value of recorder.elapsedTime()/1000 reported to callbacks; it is reset to 0 on
     * each startRecording, so the first update fires when the quotient reaches 1.
     */
    private long lastElapsedSeconds;

    public abstract void init(String connectionString);

    public abstract void uninit();

    public abstract void setSelectedChannels(List<DeviceChannel> channels);

    public abstract List<DeviceChannel> getSelectedChannels();

    /**
     * Package-private so only this package, including DeviceAccessorImpl, can hand the stack to
     * the code that executes commands.
     */
    DeviceCommandStack getCommandStack() {
        return commandStack;
    }

    public void setFiltering(final boolean filtering) {
        buffer.setFiltering(filtering);
    }

    public DeviceBuffer getBuffer() {
        return buffer;
    }

    static {
        // Runs once when the class loads and registers a DeviceAccessorImpl, whose methods forward
        // to this class's package-private members, as the default DeviceAccessor.
        DeviceAccessor.setDefault(new DeviceAccessorImpl());
    }

    protected Device() {
        commandCallbacks = new ArrayList<DeviceCommandCallback>();
        initCallbacks = new ArrayList<DeviceInitCallback>();
        dataCallbacks = new ArrayList<DeviceDataCallback>();
        batteryCallbacks = new ArrayList<DeviceBatteryCallback>();
        impedanceCallbacks = new ArrayList<DeviceImpedanceCallback>();
        recordingCallbacks = new ArrayList<DeviceRecordingCallback>();
        packetStats = new DevicePacketStats();
        recorder = new Recorder();
    }

    /**
     * Only queues the command; its effect on the status arrives later through handleCommandResult.
     */
    public void sendCommand(final DeviceCommand command) {
        commandStack.push(command);
    }

    public void startRecording(final String filename, final boolean includeFiltered) {
        // The recording flag is set and listeners are told only after recorder.start returns; if
        // it throws IOException the status stays not recording and every recording callback gets
        // onRecordingError instead.
        try {
            recorder.start(filename, this, includeFiltered);
            status.setRecording(true);
            lastElapsedSeconds = 0;
            for (final DeviceRecordingCallback cb : recordingCallbacks)
                cb.onRecordingStarted();
        } catch (final IOException e) {
            for (final DeviceRecordingCallback cb : recordingCallbacks)
                cb.onRecordingError();
        }
    }

    public void stopRecording() {
        // Returns without touching the recorder or callbacks when nothing is recording, so the
        // call made for the OFF command does nothing when idle.
        if (!status.isRecording())
            return;
        // If recorder.stop throws, the status keeps reporting recording and listeners receive
        // onRecordingError rather than onRecordingStopped.
        try {
            recorder.stop();
            status.setRecording(false);
            for (final DeviceRecordingCallback cb : recordingCallbacks)
                cb.onRecordingStopped();
        } catch (final IOException e) {
            e.printStackTrace();
            for (final DeviceRecordingCallback cb : recordingCallbacks)
                cb.onRecordingError();
        }
    }

    private void recordSample(final byte[] data, final long time) {
        try {
            recorder.write(data, time);
            // Integer division: 2999 gives 2 and 3000 gives 3, so callbacks fire once each time
            // the quotient grows, not on every sample.
            final long s = recorder.elapsedTime() / 1000;
            if (s > lastElapsedSeconds) {
                lastElapsedSeconds = s;
                for (final DeviceRecordingCallback cb : recordingCallbacks)
                    cb.onRecordingElapsedTimeUpdate(s);
            }
        } catch (final Exception e) {
            // Any exception from writing or timing, not only IOException, is reported as a
            // recording error, and the recording flag stays set.
            for (final DeviceRecordingCallback cb : recordingCallbacks)
                cb.onRecordingError();
        }
    }

    protected void initializeChanged(final boolean deviceInitStatus) {
        status.setInitialized(deviceInitStatus);
        for (int i = 0; i < initCallbacks.size(); i++)
            initCallbacks.get(i).onInitStateChanged(deviceInitStatus);
    }

    void handleCommandResult(final DeviceCommand command,
                             final DeviceCommandResult deviceCommandResult) {
        // The status changes only on SUCCESS; other results still reach the command callbacks and
        // still release the command below.
        if (deviceCommandResult == DeviceCommandResult.SUCCESS) {
            switch (command.getCommandEnum()) {
                case HZ250:
                    status.setFreqMod(250);
                    break;
                case HZ500:
                    status.setFreqMod(500);
                    break;
                case TEST:
                    status.setTestMode(true);
                    break;
                case NORMAL:
                    status.setTestMode(false);
                    break;
                case REFON:
                    status.setRefImpedanceMode(true);
                    break;
                case REFOFF:
                    status.setRefImpedanceMode(false);
                    break;
                case IMPON:
                    status.setImpedanceMode(true);
                    break;
                case IMPOFF:
                    status.setImpedanceMode(false);
                    break;
                case ON:
                    packetStats.reset();
                    status.setAcquisition(true);
                    break;
                case OFF:
                    // Turning acquisition off also zeroes the battery level, ends any recording
                    // and empties the buffers, so the next packet starts a fresh timestamp
                    // sequence.
                    status.setAcquisition(false);
                    status.setBatteryLevel((byte) 0);
                    stopRecording();
                    buffer.reset();
                    break;
            }
        }
        for (final DeviceCommandCallback cb : commandCallbacks)
            cb.onCommandExecuted(command, deviceCommandResult);
        // Released last, after the status and listeners already reflect this result.
        getCommandStack().releaseCommand();
    }

    void onDataReceived(final byte[] data, final long eventTime) {
        // Samples are written to the recorder before data callbacks run; data callbacks receive no
        // payload.
        if (status.isRecording())
            recordSample(data, eventTime);
        for (final DeviceDataCallback cb : dataCallbacks)
            cb.onData();
    }

    void onImpedanceCalculated(final double[] impedance) {
        for (final DeviceImpedanceCallback cb : impedanceCallbacks)
            cb.onImpedance(impedance);
    }

    void onBatteryLevelChanged(final byte batteryLevel) {
        for (final DeviceBatteryCallback cb : batteryCallbacks)
            cb.onBatteryLevelChanged(batteryLevel);
    }

    public DeviceStatus queryStatus() {
        return status;
    }

    /**
     * Lists are plain ArrayLists: adding the same callback twice delivers each event twice, and
     * remove drops one occurrence.
     */
    public void addCommandCallback(final DeviceCommandCallback commandCallback) {
        commandCallbacks.add(commandCallback);
    }

    public void removeCommandCallback(final DeviceCommandCallback commandCallback) {
        commandCallbacks.remove(commandCallback);
    }

    public void addInitCallback(final DeviceInitCallback initCallback) {
        initCallbacks.add(initCallback);
    }

    public void removeInitCallback(final DeviceInitCallback initCallback) {
        initCallbacks.remove(initCallback);
    }

    public void addDataCallback(final DeviceDataCallback dataCallback) {
        dataCallbacks.add(dataCallback);
    }

    public void removeDataCallback(final DeviceDataCallback dataCallback) {
        dataCallbacks.remove(dataCallback);
    }

    public void addBatteryCallback(final DeviceBatteryCallback batteryCallback) {
        batteryCallbacks.add(batteryCallback);
    }

    public void removeBatteryCallback(final DeviceBatteryCallback batteryCallback) {
        batteryCallbacks.remove(batteryCallback);
    }

    public void addImpedanceCallback(final DeviceImpedanceCallback impedanceCallback) {
        impedanceCallbacks.add(impedanceCallback);
    }

    public void removeImpedanceCallback(final DeviceImpedanceCallback impedanceCallback) {
        impedanceCallbacks.remove(impedanceCallback);
    }

    public void addRecordingCallback(final DeviceRecordingCallback recordingCallback) {
        recordingCallbacks.add(recordingCallback);
    }

    public void removeRecordingCallback(final DeviceRecordingCallback recordingCallback) {
        recordingCallbacks.remove(recordingCallback);
    }

    public DevicePacketStats getDevicePacketStats() {
        return packetStats;
    }

    public void setMarker(final byte status, final int color) {
        // The marker colour always goes into the buffer's marker channel; the status byte reaches
        // the recorder only while recording.
        getBuffer().addMarker(color);
        if (this.status.isRecording())
            recorder.setMarker(status);
    }

    /**
     * Set marker at specified position
     */
    public void setMarkerAtBDFSample(final int bdfSample, final byte status, final int color) {
        // Unlike setMarker, the recorder gets the marker at the given sample index rather than at
        // its current position.
        getBuffer().addMarker(color);
        if (!this.status.isRecording())
            return;
        recorder.addMarker(bdfSample, status);
    }
}
