/*
 * Holds one channel's BDF header entry as fixed-width, space-padded ASCII fields, all filled at
 * construction from the label, sample count, channel type and device status. The EEG fields give a
 * microvolt range against signed 24-bit counts, and separate field sets hold the gyro,
 * accelerometer and GPS ranges. The with-methods overwrite single fields afterwards and return the
 * same object for chaining.
 */
package com.weldevik.smarting.common.bdf;

import com.weldevik.smarting.common.DeviceStatus;

public class BdfChannelHeader {
    /**
     * label, transducerType, the five EEG range fields, prefiltering, samplesPerRecord and
     * reserved sum to 256 bytes, the per-channel size that BdfFileHeader counts in headerLength.
     */
    byte[] label = new byte[16];
    byte[] transducerType = new byte[80];
    byte[] physicalDimension = new byte[8];
    byte[] physicalMinimum = new byte[8];
    byte[] physicalMaximum = new byte[8];
    byte[] digitalMinimum = new byte[8];
    byte[] digitalMaximum = new byte[8];
    /**
     * Every header fills these gyro, accelerometer and GPS sets, whatever its channelType.
     */
    byte[] gyroDimension = new byte[8];
    byte[] gyroPhysicalMinimum = new byte[8];
    byte[] gyroPhysicalMaximum = new byte[8];
    byte[] gyroDigitalMinimum = new byte[8];
    byte[] gyroDigitalMaximum = new byte[8];
    byte[] accDimension = new byte[8];
    byte[] accPhysicalMinimum = new byte[8];
    byte[] accPhysicalMaximum = new byte[8];
    byte[] accDigitalMinimum = new byte[8];
    byte[] accDigitalMaximum = new byte[8];
    byte[] gpsDimension = new byte[8];
    byte[] gpsPhysicalMinimum = new byte[8];
    byte[] gpsPhysicalMaximum = new byte[8];
    byte[] gpsDigitalMinimum = new byte[8];
    byte[] gpsDigitalMaximum = new byte[8];
    byte[] prefiltering = new byte[80];
    byte[] samplesPerRecord = new byte[8];
    byte[] reserved = new byte[32];

    private int channelType = 0;
    // 1 - EEG
    // 2 - GYRO
    // 3 - Acc
    // 4 - GPS
    // 5 - Status

    public BdfChannelHeader(String label, int numberOfSamples, int channelType, DeviceStatus status) {
        BdfUtils.copyPadded(label, this.label);
        BdfUtils.fillWithSpaces(transducerType);
        this.channelType = channelType;
        BdfUtils.copyPadded("uV", physicalDimension);
        // Physical ±187470 uV maps onto the full signed 24-bit digital range.
        BdfUtils.copyPadded(String.valueOf(-187470), physicalMinimum);
        BdfUtils.copyPadded(String.valueOf(187470), physicalMaximum);
        BdfUtils.copyPadded(String.valueOf(-8388608), digitalMinimum); //0x800000
        BdfUtils.copyPadded(String.valueOf(8388607), digitalMaximum); //0x7FFFFF
        int lim = 2000;
        // Gyro range is ±2000 dps, or ±250 when the status reports old firmware, against 16-bit
        // digital limits.
        if (DeviceStatusAccessorFromBDF.getDefault().isOldFirmware(status)) lim = 250;
        BdfUtils.copyPadded("dps", gyroDimension);
        BdfUtils.copyPadded(String.valueOf(-lim), gyroPhysicalMinimum);
        BdfUtils.copyPadded(String.valueOf(lim), gyroPhysicalMaximum);
        BdfUtils.copyPadded(String.valueOf(-32768), gyroDigitalMinimum);
        BdfUtils.copyPadded(String.valueOf(32767), gyroDigitalMaximum);
        BdfUtils.copyPadded("ms2", accDimension);
        // Truncated to int: an accRange of 2 gives ±200, the same divisor that encodeAcc uses.
        BdfUtils.copyPadded(String.valueOf(-(int) (status.getAccRange() * 100)), accPhysicalMinimum);
        BdfUtils.copyPadded(String.valueOf((int) (status.getAccRange() * 100)), accPhysicalMaximum);
        BdfUtils.copyPadded(String.valueOf(-32768), accDigitalMinimum);
        BdfUtils.copyPadded(String.valueOf(32767), accDigitalMaximum);
        BdfUtils.copyPadded("degree", gpsDimension);
        // Longitude spans 180 degrees each way, latitude 90.
        final int gpsLim = label.equals("GPSLong") ? 180 : 90;
        // Every label other than GPSLong, including EEG and status labels, gets ±90.
        BdfUtils.copyPadded(String.valueOf(-gpsLim), gpsPhysicalMinimum);
        BdfUtils.copyPadded(String.valueOf(gpsLim), gpsPhysicalMaximum);
        BdfUtils.copyPadded(String.valueOf(-8388608), gpsDigitalMinimum); //0x800000
        BdfUtils.copyPadded(String.valueOf(8388607), gpsDigitalMaximum); //0x7FFFFF
        BdfUtils.fillWithSpaces(prefiltering);
        // Samples per data record; Recorder passes the sampling frequency with a one-second record
        // duration, so each record holds one second.
        BdfUtils.copyPadded(String.valueOf(numberOfSamples), samplesPerRecord);
        BdfUtils.fillWithSpaces(reserved);
    }

    /**
     * Each with-method re-pads one field over its constructor value and returns this.
     */
    public BdfChannelHeader withTransducerType(String transducerType) {
        BdfUtils.copyPadded(transducerType, this.transducerType);
        return this;
    }

    public BdfChannelHeader withPhysicalDimension(String physicalDimension) {
        BdfUtils.copyPadded(physicalDimension, this.physicalDimension);
        return this;
    }

    public int getType() {
        return channelType;
    }

    public BdfChannelHeader withPhysicalMinimum(String physicalMinimum) {
        BdfUtils.copyPadded(physicalMinimum, this.physicalMinimum);
        return this;
    }

    public BdfChannelHeader withPhysicalMaximum(String physicalMaximum) {
        BdfUtils.copyPadded(physicalMaximum, this.physicalMaximum);
        return this;
    }

    public BdfChannelHeader withDigitalMinimum(String digitalMinimum) {
        BdfUtils.copyPadded(digitalMinimum, this.digitalMinimum);
        return this;
    }

    public BdfChannelHeader withDigitalMaximum(String digitalMaximum) {
        BdfUtils.copyPadded(digitalMaximum, this.digitalMaximum);
        return this;
    }

    public BdfChannelHeader withPrefiltering(String prefiltering) {
        BdfUtils.copyPadded(prefiltering, this.prefiltering);
        return this;
    }
}
