/*
 * Records device samples into a BDF file with a two-second delay, so markers can be placed on
 * samples already received. start sizes a frame from the selected channels, the optional gyro,
 * accelerometer and GPS channels, and one status channel, then writes matching headers. Each write
 * may IIR-filter the raw packet, then builds a frame and queues it. Once more than two seconds of
 * frames are queued, the oldest frame gets any due marker and goes to BdfFile. setMarker,
 * addMarker and addAndSort share a sample-sorted marker list guarded by lock, and stop ends
 * recording and closes the file.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.bdf.BdfChannelHeader;
import com.weldevik.smarting.common.bdf.BdfFile;
import com.weldevik.smarting.common.bdf.BdfFileHeader;
import com.weldevik.smarting.common.command.DeviceChannel;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Recorder {
  /**
   * Frames waiting to be written; holding about two seconds of them lets a marker name a sample
   * that was already received.
   */
  private LinkedList<byte[]> frames = new LinkedList<>();
  private LinkedList<Marker_udp> markers = new LinkedList<>();
  private boolean recording;
  private BdfFile bdfFile;

  private byte[] frame;
  private int frameSize = 0;
  /**
   * Scratch buffers reused by encodeGyro, encodeAcc and encodeGps; each call overwrites the
   * previous result, so its bytes must be copied into frame before the next call.
   */
  private byte[] gyroBytes = new byte[3];
  private byte[] accBytes = new byte[3];
  private byte[] gpsBytes = new byte[3];
  private long startTime;
  /**
   * Number of frames handed to bdfFile since start; markers are compared against it.
   */
  int sampleCount = 0;
  /**
   * Static, so every Recorder's start sets it for all instances; write uses it as the delay length
   * in frames, and addMarker uses it as the look-ahead window.
   */
  private static int sampleRate = 500;
  private boolean timestampStarted = false;

  private DeviceStatus status;
  private Device device;

  long elapsedTime()
  {
    return System.currentTimeMillis() - startTime;
  }

  void start(String path, Device device, boolean converted) throws IOException {

    this.device = device;
    this.status = device.queryStatus();
    this.converted = converted;

    if (!markers.isEmpty())
      markers.clear();
    sampleCount = 0;

    int channelCount = device.getSelectedChannels().size();

    if (status.isGyro()) {
      channelCount = channelCount + 3;
    }
    if (status.isAccActive()) {
      channelCount = channelCount + 3;
    }
    if (status.isGPS()) {
      channelCount = channelCount + 2;
    }
    // One status channel always follows; e.g. 24 selected channels with gyro and accelerometer on
    // give 24 + 3 + 3 + 1 = 31 channels and a 93-byte frame.
    channelCount = channelCount + 1;
    frameSize = channelCount * 3;// 3 bytes for each channel
    frame = new byte[frameSize];
    File file = new File(path);
    File parent = file.getAbsoluteFile().getParentFile();
    if (!parent.exists())
      parent.mkdirs();

    BdfFileHeader fileHeader = new BdfFileHeader(1, channelCount);
    BdfChannelHeader[] channelHeaders = new BdfChannelHeader[channelCount];
    int i = 0;
    int freq = status.getFreqMod();
    // Header order must match the byte order write uses for frame: selected EEG channels, gyro,
    // accelerometer, GPS, then status last.
    for (DeviceChannel ch : device.getSelectedChannels()) {
      channelHeaders[i++] = new BdfChannelHeader(DeviceChannel.getChannelName(ch.ordinal()), freq, 1, status);
    }
    if (status.isGyro()) {
      channelHeaders[i++] = new BdfChannelHeader("GyroX", freq, 2, status);
      channelHeaders[i++] = new BdfChannelHeader("GyroY", freq, 2, status);
      channelHeaders[i++] = new BdfChannelHeader("GyroZ", freq, 2, status);
    }
    if (status.isAccActive()) {
      channelHeaders[i++] = new BdfChannelHeader("AccelerX", freq, 3, status);
      channelHeaders[i++] = new BdfChannelHeader("AccelerY", freq, 3, status);
      channelHeaders[i++] = new BdfChannelHeader("AccelerZ", freq, 3, status);
    }
    if (status.isGPS()) {
      channelHeaders[i++] = new BdfChannelHeader("GPSLong", freq, 4, status);
      channelHeaders[i++] = new BdfChannelHeader("GPSLat", freq, 4, status);
    }
    channelHeaders[i] = new BdfChannelHeader("Status", freq, 5, status);
    bdfFile = new BdfFile(path);
    bdfFile.writeHeader(fileHeader);
    bdfFile.writeChannelHeaders(channelHeaders, freq);
    startTime = System.currentTimeMillis();
    recording = true;
    // freq sets both the samples per one-second record and, through sampleRate, the two-second
    // delay measured in frames.
    sampleRate = freq;
    status.setEvNum(0);

    // Filters are replaced so that filter state from an earlier recording does not carry into this
    // one; write needs them whenever converted is true.
    for (DeviceChannel ch : DeviceChannel.values()) {
      filters[ch.ordinal()] = new IIR();
    }
  }

  void stop() throws IOException {
    try {
      // recording stays true for two more seconds, so write calls arriving meanwhile keep pushing
      // queued frames to the file; anything still queued afterwards is cleared unwritten.
      TimeUnit.SECONDS.sleep(2);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    this.recording = false;
    if (bdfFile != null) {
      bdfFile.close();
    }
    bdfFile = null;
    if (sampleCount != 0)
      sampleCount = 0;
    // Taken because addAndSort and write change markers under the same lock.
    lock.lock();
    if (!markers.isEmpty())
      markers.clear();
    lock.unlock();
    frames.clear();

    timestampStarted = false;
  }

  private boolean converted = true;
  private IIR[] filters = new IIR[DeviceChannel.values().length];
  private float referenceVoltage = 4.5f;
  private float gain = 24f;
  /**
   * Volts per count: a 4.5 V reference over 2^23 - 1 counts at gain 24 is about 2.235e-8 V;
   * uvScale turns this into microvolts, about 0.0224 uV per count.
   */
  private float scale = referenceVoltage / ((float) Math.pow(2, 23) - 1) / gain;
  private float uvScale = 1e6f;

  /**
   * Decodes each channel to microvolts through its IIR filter and re-encodes it, keeping the
   * packet's other bytes.
   */
  private byte[] applyFilter(byte[] originalBytes) {
    float[] originalSamples = decodeSamples(originalBytes);
    return packSamples(originalSamples, originalBytes);
  }

  private byte[] packSamples(float[] originalSamples, byte[] s) {
    // One leading byte, three bytes per DeviceChannel at offset 1 + 3*i, then ten trailing bytes
    // copied unchanged; with 24 channels that is 1 + 72 + 10 = 83 bytes.
    byte[] filteredBytes = new byte[83];
    for (int i = 0; i < DeviceChannel.values().length; i++) {
      byte[] filteredSample = encodeSample(originalSamples[i]);
      filteredBytes[i * 3 + 1] = filteredSample[0];
      filteredBytes[i * 3 + 2] = filteredSample[1];
      filteredBytes[i * 3 + 3] = filteredSample[2];
    }
    filteredBytes[0] = s[0];
    for (int i = DeviceChannel.values().length * 3 + 1; i < DeviceChannel.values().length * 3 + 11; i++) {
      filteredBytes[i] = s[i];
    }
    return filteredBytes;
  }

  private byte[] encodeSample(float uVoltAmplitude) {
    byte[] encodedBytes = new byte[3];
    // Inverse of decodeSample: the cast truncates toward zero, and a negative count wraps to
    // 24-bit two's complement, e.g. -1 becomes 0xFFFFFF; counts outside the 24-bit range lose
    // their upper bits in the masks below.
    int amplitudeInt = (int) (uVoltAmplitude / scale / uvScale);
    if (amplitudeInt < 0) {
      amplitudeInt = 0x1000000 + amplitudeInt;
    }
    encodedBytes[0] = (byte) ((amplitudeInt >> 16) & 0xFF);
    encodedBytes[1] = (byte) ((amplitudeInt >> 8) & 0xFF);
    encodedBytes[2] = (byte) ((amplitudeInt) & 0xFF);
    return encodedBytes;
  }

  private float[] decodeSamples(byte[] s) {
    float[] uVoltSamples = new float[DeviceChannel.values().length];
    for (int i = 0; i < DeviceChannel.values().length; i++) {
      float uVoltSample = decodeSample(s[i * 3 + 1], s[i * 3 + 2], s[i * 3 + 3]);
      // filters must already exist from start; each channel's filter keeps state across calls.
      uVoltSamples[i] = (float) filters[i].filtered(uVoltSample);
    }
    return uVoltSamples;
  }

  private float decodeSample(byte b1, byte b2, byte b3) {
    // Big-endian signed 24-bit: FF FF FF gives 0xFFFFFF, which is above 0x7FFFFF, so it becomes
    // -1, about -0.0224 uV.
    int amplitudeInt = ((b1 & 0xFF) << 16) + ((b2 & 0xFF) << 8) + (b3 & 0xFF);
    if (amplitudeInt > 0x7FFFFF) {
      amplitudeInt = amplitudeInt - 0x1000000;
    }
    return amplitudeInt * scale * uvScale;
  }

  void write(byte[] s, long ts) throws IOException {
    if (!recording) {
      return;
    }
    if (converted) {
      // Filtering replaces s with a new 83-byte array, so the indexes below read the filtered
      // copy.
      s = applyFilter(s);
    }

    if (!timestampStarted) {
      timestampStarted = true;
      // The device timestamp at the first written frame, scaled by 1e9, becomes sample zero for
      // the clock arithmetic in setMarker.
      firstTimestamp = (long) (device.getBuffer().getTimestampBuffer().getAtCursor() * 1e9);
    }

    int byteCount = device.getSelectedChannels().size() * 3;
    // A fresh array is needed on each call because frames keeps a reference to every frame until
    // it is written.
    frame = new byte[frameSize];
    int i = 0;
    for (int j = 0; j < device.getSelectedChannels().size(); j++) {

      int ordinal = device.getSelectedChannels().get(j).ordinal();
      // Only selected channels are copied, in selection order, from packet offset 1 + 3 * ordinal.
      frame[i] = s[1 + 3 * ordinal];
      i++;
      frame[i] = s[1 + 3 * ordinal + 1];
      i++;
      frame[i] = s[1 + 3 * ordinal + 2];
      i++;
    }
    // sensor and status bytes are placed after the EEG bytes
    i = 0;

    if (status.isGyro()) {
      // Gyro X, Y and Z arrive as three big-endian 16-bit pairs at packet bytes 74 to 79, and each
      // is widened to three bytes.
      encodeGyro(s[74], s[75]);
      frame[byteCount + i] = gyroBytes[0];
      i++;
      frame[byteCount + i] = gyroBytes[1];
      i++;
      frame[byteCount + i] = gyroBytes[2];
      i++;
      encodeGyro(s[76], s[77]);
      frame[byteCount + i] = gyroBytes[0];
      i++;
      frame[byteCount + i] = gyroBytes[1];
      i++;
      frame[byteCount + i] = gyroBytes[2];
      i++;
      encodeGyro(s[78], s[79]);
      frame[byteCount + i] = gyroBytes[0];
      i++;
      frame[byteCount + i] = gyroBytes[1];
      i++;
      frame[byteCount + i] = gyroBytes[2];
      i++;
    }
    if (status.isAccActive()) {

      // Accelerometer and GPS values are read from status, not from the packet s.
      encodeAcc(status.getAccX());
      frame[byteCount + i] = accBytes[0];
      i++;
      frame[byteCount + i] = accBytes[1];
      i++;
      frame[byteCount + i] = accBytes[2];
      i++;
      encodeAcc(status.getAccY());
      frame[byteCount + i] = accBytes[0];
      i++;
      frame[byteCount + i] = accBytes[1];
      i++;
      frame[byteCount + i] = accBytes[2];
      i++;
      encodeAcc(status.getAccZ());
      frame[byteCount + i] = accBytes[0];
      i++;
      frame[byteCount + i] = accBytes[1];
      i++;
      frame[byteCount + i] = accBytes[2];
      i++;
    }

    if (status.isGPS()) {

      encodeGps(status.getLongitude(), 0);
      frame[byteCount + i] = gpsBytes[0];
      i++;
      frame[byteCount + i] = gpsBytes[1];
      i++;
      frame[byteCount + i] = gpsBytes[2];
      i++;
      encodeGps(status.getLatitude(), 1);
      frame[byteCount + i] = gpsBytes[0];

      i++;
      frame[byteCount + i] = gpsBytes[1];
      i++;
      frame[byteCount + i] = gpsBytes[2];
      i++;
    }

    // Status channel: 28 in the first byte and zeros after it; i is left on the last byte, where
    // write later puts a marker value. BdfFile reverses byte order, so in the file the marker is
    // the lowest byte and 28 the highest.
    frame[byteCount + i] = 28;
    i++;
    frame[byteCount + i] = 0;
    i++;
    frame[byteCount + i] = 0;
    frames.add(frame);
    // At freq 500 up to 1000 frames wait; the 1001st write releases the first frame as sampleCount
    // 1.
    if (frames.size() > sampleRate * 2) {

      ++sampleCount;

      byte[] removedFrame = frames.removeFirst();
      lock.lock();
      if (!markers.isEmpty()) {
        // Only the first marker for a sample is written; up to two more at the same sample are
        // dropped. A marker whose sample has already passed goes into this frame, so it cannot
        // hold back the markers after it.
        if (markers.getFirst().getSample() <= sampleCount) {
            removedFrame[byteCount + i] = markers.getFirst().getValue();
            // evNum counts markers written since start reset it to 0.
            status.setEvNum(status.getEvNum() + 1);
            markers.removeFirst();
          if (!markers.isEmpty()) {
            if (markers.getFirst().getSample() == sampleCount) {
              markers.removeFirst();
            }
          }
          if (!markers.isEmpty()) {
            if (markers.getFirst().getSample() == sampleCount) {
              markers.removeFirst();
            }
          }
        }
      }
      lock.unlock();

      bdfFile.writeData(removedFrame);
    }
  }

  private byte[] encodeGyro(byte b1, byte b2) {
    // Big-endian 16-bit value sign-extended to 24 bits: bytes 80 00 give FF 80 00, which is
    // -32768; the result stays in gyroBytes.
    int gyroInt = ((b1 & 0xFF) << 8) + (b2 & 0xFF);
    if ((gyroInt >> 15) > 0) {
      gyroBytes[0] = (byte) (0xFF);
    } else {
      gyroBytes[0] = 0;
    }
    gyroBytes[1] = (byte) (gyroInt >> 8);
    gyroBytes[2] = (byte) (gyroInt);
    return gyroBytes;
  }

  private byte[] encodeAcc(float accGr) {
    // Scales against accRange * 100 onto ±32768; with accRange 2, 100 gives 16384 (00 40 00), and
    // -100 gives FF C0 00 because the shift keeps the sign.
    int accInt = (int) (accGr / (status.getAccRange() * 100) * 32768);
    accBytes[0] = (byte) ((accInt >> 16) & 0xFF);
    accBytes[1] = (byte) ((accInt >> 8) & 0xFF);
    accBytes[2] = (byte) ((accInt) & 0xFF);
    return accBytes;
  }

  /**
   * Maps plus or minus 180 degrees of longitude (index 0) or 90 degrees of latitude (index 1) to
   * the full signed 24-bit range.
   */
  private byte[] encodeGps(double degrees, int i) {

    // E.g. latitude 90 gives 8388607 (7F FF FF), and longitude -45 gives -2097151 after truncation
    // toward zero.
    int gpsInt = (int) (degrees / (i == 0 ? 180 : 90) * 8388607);
    gpsBytes[0] = (byte) ((gpsInt >> 16) & 0xFF);
    gpsBytes[1] = (byte) ((gpsInt >> 8) & 0xFF);
    gpsBytes[2] = (byte) ((gpsInt) & 0xFF);

    return gpsBytes;
  }

  private long firstTimestamp;

  public void setMarker(byte value) {
    double systemtime = System.nanoTime();
    // Sample period in nanoseconds; at 500 Hz it is 2,000,000, so one second after firstTimestamp
    // maps to sample 500.
    double t = (1000.0 / status.getCurrentFrequency()) * 1000000;
    int sample = (int) ((systemtime - firstTimestamp) / t);
    addAndSort(new Marker_udp(sample, value));
  }

  void addMarker(int sample, byte value) {
    Marker_udp marker = new Marker_udp(sample, value);
    // Samples already written, or more than four seconds ahead, are replaced by a clock-based
    // position; e.g. sampleRate 500 and sampleCount 1000 accept 1001 to 3000.
    if (marker.getSample() <= sampleCount || marker.getSample() > sampleCount + sampleRate * 4) {
      setMarker(value);
      return;
    }
    addAndSort(marker);
  }

  /**
   * Guards markers, which addAndSort, write and stop all change.
   */
  private ReentrantLock lock = new ReentrantLock();

  public void addAndSort(Marker_udp newValue) {
    lock.lock();
    int i = markers.size();
    if (markers.size() > 0) {
      // Scans back from the end with a strict less-than, so the list stays sorted and a new marker
      // goes after existing ones at the same sample; write keeps the earliest-added one.
      while (i > 0 && newValue.getSample() < markers.get(i - 1).getSample()) {
        i--;
      }
    }
    markers.add(i, newValue);
    lock.unlock();
  }
}
