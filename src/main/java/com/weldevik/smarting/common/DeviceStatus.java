/*
 * Holds the device state shared by Device, DeviceBuffer and the worker: flags for init,
 * acquisition, recording and modes, battery level, firmware details, the sample frequency setting,
 * and the communication timing used for timestamps. Package-private setters are reached from the
 * worker through DeviceStatusAccessorFromWorkerImpl and from the bdf package through
 * OldFirmwareAccessor, both registered in the static initializer. Device changes the mode flags
 * after successful commands, and public setters cover gyro, GPS and accelerometer values.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.bdf.DeviceStatusAccessorFromBDF;
import com.weldevik.smarting.common.worker.DeviceStatusAccessorFromWorker;

public class DeviceStatus {

    private boolean initialized;
    private boolean acquisition;
    private boolean recording;
    private boolean testMode;
    private boolean refImpedanceMode;
    private boolean impedanceMode;
    private byte batteryLevel;
    private boolean gyro = false;

    private boolean gps = false;

    private double latitude = 0;
    private double longitude = 0;

    private boolean accActive = false;

    private float accX;
    private float accY;
    private float accZ;

    private float accRange;

    /**
     * Starts at 500 until a successful HZ250 or HZ500 command sets it.
     */
    private int freqMod = 500;
    private int evNum;

    /**
     * The start must be set before the end, because setting the end computes the duration from
     * whatever start is stored.
     */
    private long communicationStartNano = 0;
    private long communicationEndNano = 0;

    private boolean oldFirmware = false;

    private double currentFrequency;
    /**
     * DeviceBuffer divides this by 1e9 and then by 10 to get the step added to each new timestamp.
     */
    private long currentTimestamp;
    private long communicationDuration = 0;
    private String firmwareVersion = "0.0";

    void setCommunicationEndNano(final long nano) {
        communicationEndNano = nano;
        // For example, start 1000 and end 4000 give a duration of 3000; calling this before any
        // start is set measures from 0.
        communicationDuration = communicationEndNano - communicationStartNano;
    }

    void setOldFirmware(final boolean oldFirmware) {
        this.oldFirmware = oldFirmware;
    }

    void setFirmwareVersion(final String ver) {
        firmwareVersion = ver;
    }

    void setInitialized(final boolean initialized) {
        this.initialized = initialized;
    }

    void setAcquisition(final boolean acquisition) {
        this.acquisition = acquisition;
    }

    void setRecording(final boolean isRecording) {
        recording = isRecording;
    }

    void setTestMode(final boolean testMode) {
        this.testMode = testMode;
    }

    boolean isOldFirmware() {
        return oldFirmware;
    }

    void setFreqMod(final int freqMod) {
        this.freqMod = freqMod;
    }

    void setCurrTimestamp(final long value) {
        currentTimestamp = value;
    }

    void setEvNum(final int value) {
        evNum = value;
    }

    void setImpedanceMode(final boolean value) {
        impedanceMode = value;
    }

    void setRefImpedanceMode(final boolean value) {
        // Setting reference impedance mode, on or off, always clears plain impedance mode first.
        impedanceMode = false;
        refImpedanceMode = value;
    }

    void setCurrFreq(final double value) {
        currentFrequency = value;
    }

    /**
     * Device sets this to 0 when acquisition is turned off; otherwise the worker writes it.
     */
    void setBatteryLevel(final byte value) {
        batteryLevel = value;
    }

    static {
        // Runs once on class load, before any DeviceStatus is created, registering the accessors
        // that let the bdf and worker packages call the package-private members.
        DeviceStatusAccessorFromBDF.setDefault(new OldFirmwareAccessor());
        DeviceStatusAccessorFromWorker.setDefault(new DeviceStatusAccessorFromWorkerImpl());
    }

    long getCommunicationDuration() {
        return communicationDuration;
    }

    void setCommunicationStartNano(final long nano) {
        communicationStartNano = nano;
    }

    long getCommunicationMidpoint() {
        // Average of start and end: 1000 and 3000 give 2000. DeviceBuffer converts it to seconds
        // and uses it as the first sample's timestamp.
        return (communicationStartNano + communicationEndNano) / 2;
    }

    long getCurrentTimestamp() {
        return currentTimestamp;
    }

    double getCurrentFrequency() {
        return currentFrequency;
    }

    public boolean isGyro() {
        return gyro;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isAcquisition() {
        return acquisition;
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isRefImpedanceMode() {
        return refImpedanceMode;
    }

    public boolean isImpedanceMode() {
        return impedanceMode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public byte getBatteryLevel() {
        return batteryLevel;
    }

    public void setGyro(boolean gyro) {
        this.gyro = gyro;
    }

    public int getFreqMod() {
        return freqMod;
    }

    public int getEvNum() {
        return evNum;
    }

    public boolean isGPS() {
        return gps;
    }

    public void setGPS(boolean GPS) {
        this.gps = GPS;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isAccActive() {
        return accActive;
    }

    public void setAccActive(boolean accActive) {
        this.accActive = accActive;
    }

    public float getAccX() {
        return accX;
    }

    public float getAccY() {
        return accY;
    }

    public float getAccZ() {
        return accZ;
    }

    public void setAccX(float accX) {
        this.accX = accX;
    }

    public void setAccY(float accY) {
        this.accY = accY;
    }

    public void setAccZ(float accZ) {
        this.accZ = accZ;
    }

    public float getAccRange() {
        return accRange;
    }

    public void setAccRange(float accRange) {
        this.accRange = accRange;
    }
}
