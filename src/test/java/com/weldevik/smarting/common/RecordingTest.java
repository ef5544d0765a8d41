/*
 * Records from a MinimalDevice fed by hand and reads the BDF file back byte by byte. The checks
 * cover the header fields, the channel layout, the sample values, the marker placement in the
 * status channel and the recording callbacks. One test moves the default time zone to afternoon
 * during startRecording to check that the start time is written on a 24-hour clock. Other tests
 * check GPS channels with longitude beyond ±90 degrees and a filtered recording made into the
 * working folder.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.callback.DeviceRecordingCallback;
import com.weldevik.smarting.common.command.DeviceChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecordingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Header fields are padded with spaces, so trimming leaves the bare value.
     */
    private static String text(final byte[] file, final int offset, final int length) {
        return new String(file, offset, length, StandardCharsets.US_ASCII).trim();
    }

    /** A BDF sample: 24-bit little-endian two's complement. */
    private static int sample(final byte[] file, final int offset) {
        // Only the high byte is left unmasked, so its sign carries into the int. For example,
        // bytes 0xD4, 0xFE, 0xFF give -300.
        return (file[offset] & 0xFF) | (file[offset + 1] & 0xFF) << 8 | file[offset + 2] << 16;
    }

    @Test
    public void recordingWritesSelectedChannelsGyroStatusAndMarker() throws Exception {
        final MinimalDevice device = new MinimalDevice();
        DeviceChannel.setChannelName(DeviceChannel.Cz.ordinal(), "Cz");
        DeviceChannel.setChannelName(DeviceChannel.O1.ordinal(), "O1");
        device.setSelectedChannels(Arrays.asList(DeviceChannel.Cz, DeviceChannel.O1));
        // Gyro on adds GyroX, GyroY and GyroZ, so with two EEG channels and Status the file has 6
        // channels.
        device.queryStatus().setGyro(true);
        final List<String> events = new ArrayList<String>();
        device.addRecordingCallback(new DeviceRecordingCallback() {
            public void onRecordingStarted() {
                events.add("started");
            }

            public void onRecordingStopped() {
                events.add("stopped");
            }

            public void onRecordingError() {
                events.add("error");
            }

            public void onRecordingElapsedTimeUpdate(final long seconds) {
                events.add("elapsed " + seconds);
            }
        });
        final String path = new File(folder.getRoot(), "rec.bdf").getPath();
        // a zone where it is now afternoon, so a 12-hour start time would differ
        final TimeZone zone = TimeZone.getDefault();
        final int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is min(14, 15 - utcHour). For example, utcHour 3 gives GMT+12, which is
        // 15:xx, and utcHour 0 is capped at GMT+14, which is 14:xx.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + String.format("%+d", Math.min(14, 15 - utcHour))));
        final SimpleDateFormat clock = new SimpleDateFormat("HH.mm.ss");
        // The times before and after bracket the start, so the header time must equal one of them
        // even across a second boundary.
        final String before = clock.format(new Date());
        try {
            device.startRecording(path, false);
        } finally {
            // The zone is restored even if startRecording throws, so later tests keep the real
            // default.
            TimeZone.setDefault(zone);
        }
        final String after = clock.format(new Date());
        // sample 0 is never a written frame: before any packet its time estimate is 0 too
        device.setMarkerAtBDFSample(0, (byte) 5, 0xFF0000);
        device.setMarkerAtBDFSample(100, (byte) 7, 0xFF0000);
        for (int n = 0; n < 2000; n++) {
            // Channel i of packet n carries 1000 + n + i counts, and the gyro values are 300, -300
            // and 600.
            device.feed(MinimalDevice.packet(n, 1000 + n, 300));
            if (n == 1000)
                Thread.sleep(1100);
            // frame 100 is written by now, so this marker is placed by time, not on frame 101
            if (n == 1099)
                device.setMarkerAtBDFSample(100, (byte) 9, 0xFF0000);
        }
        device.stopRecording();

        assertEquals(Arrays.asList("started", "elapsed 1", "stopped"), events);
        // Once stopRecording returns, no BdfFile writer thread may still be running.
        for (final Thread thread : Thread.getAllStackTraces().keySet())
            assertFalse("a BDF writer thread is still alive", thread.getClass().getName().startsWith(
                    "com.weldevik.smarting.common.bdf.BdfFile"));
        final byte[] file = Files.readAllBytes(new File(path).toPath());
        assertEquals((byte) 0xFF, file[0]);
        assertEquals("BIOSEMI", text(file, 1, 7));
        final String startTime = text(file, 176, 8);
        assertTrue(startTime, startTime.equals(before) || startTime.equals(after));
        // The header size is 256 + 256 * 6 = 1792 bytes for six channels.
        assertEquals("1792", text(file, 184, 8));
        // the 1000 frames past the two-second queue make two one-second records
        assertEquals("2", text(file, 236, 8));
        assertEquals("6", text(file, 252, 4));
        final String[] labels = {"Cz", "O1", "GyroX", "GyroY", "GyroZ", "Status"};
        for (int c = 0; c < 6; c++) {
            assertEquals(labels[c], text(file, 256 + 16 * c, 16));
            // Every channel stores 500 samples per record; the field sits at 256 + 216 * 6 + 8 *
            // c.
            assertEquals("500", text(file, 256 + 216 * 6 + 8 * c, 8));
        }
        // Two records of 6 channels, each channel 500 samples of 3 bytes, follow the header: 1792
        // + 18000 bytes.
        assertEquals(1792 + 2 * 6 * 1500, file.length);
        for (int k = 0; k < 1000; k++) {
            // Frame k is in record k / 500. Inside a record each channel takes a 1500-byte block,
            // and the frame's sample is 3 * (k % 500) bytes into it.
            final int at = 1792 + (k / 500) * 6 * 1500 + (k % 500) * 3;
            assertEquals(1000 + k + DeviceChannel.Cz.ordinal(), sample(file, at));
            assertEquals(1000 + k + DeviceChannel.O1.ordinal(), sample(file, at + 1500));
            assertEquals(300, sample(file, at + 2 * 1500));
            assertEquals(-300, sample(file, at + 3 * 1500));
            assertEquals(600, sample(file, at + 4 * 1500));
            // Recorder numbers written frames from 1, so marker sample 100 is the 100th frame; a
            // marker already passed goes into the next frame written
            assertEquals(28 << 16 | (k == 0 ? 5 : k == 99 ? 7 : 0), sample(file, at + 5 * 1500));
        }
    }

    @Test
    public void gpsChannelsKeepLongitudeBeyondNinetyDegrees() throws Exception {
        final MinimalDevice device = new MinimalDevice();
        device.setSelectedChannels(Arrays.asList(DeviceChannel.Fp1));
        // GPS on adds GPSLong and GPSLat after Fp1, giving four channels with Status and a 256 * 5
        // = 1280-byte header.
        device.queryStatus().setGPS(true);
        device.queryStatus().setLongitude(120.5);
        device.queryStatus().setLatitude(-45.25);
        final File recorded = new File(folder.getRoot(), "gps.bdf");
        device.startRecording(recorded.getPath(), false);
        for (int n = 0; n < 1500; n++)
            device.feed(MinimalDevice.packet(n, 0, 0));
        device.stopRecording();
        final byte[] file = Files.readAllBytes(recorded.toPath());
        assertEquals("GPSLong", text(file, 256 + 16, 16));
        final double[] degrees = {120.5, -45.25};
        for (int c = 1; c <= 2; c++) {
            // 4 channels: physical maximum at 256 + 112 * 4, digital maximum at 256 + 128 * 4
            final double physical = Double.parseDouble(text(file, 256 + 112 * 4 + 8 * c, 8));
            final double digital = Double.parseDouble(text(file, 256 + 128 * 4 + 8 * c, 8));
            // Channel c's first sample is 1500 * c bytes past the header. Scaling it by physical
            // over digital maximum must give back 120.5 and -45.25 degrees.
            assertEquals(degrees[c - 1], sample(file, 1280 + c * 1500) * physical / digital, 1e-4);
        }
    }

    @Test
    public void filteredRecordingStoresTheOffsetFreeSignal() throws Exception {
        final MinimalDevice device = new MinimalDevice();
        device.setSelectedChannels(Arrays.asList(DeviceChannel.Fp1));
        // a name with no folder records into the working folder
        final File recorded = new File("filtered-recording-test.bdf");
        final byte[] file;
        try {
            device.startRecording(recorded.getPath(), true);
            for (int n = 0; n < 2500; n++) {
                final double sine = Math.sin(2 * Math.PI * 10 * n / 500.0);
                device.feed(MinimalDevice.packet(n, 400000 + (int) Math.round(2000 * sine), 0));
            }
            device.stopRecording();
            file = Files.readAllBytes(recorded.toPath());
        } finally {
            recorded.delete();
        }
        // 2500 packets, 1500 past the two-second queue, make three one-second records.
        assertEquals("3", text(file, 236, 8));
        // the last record, two to three seconds in: channel Fp1, then the status channel
        final int record = 768 + 2 * 2 * 1500;
        double sum = 0, peak = 0;
        for (int s = 0; s < 500; s++) {
            final int value = sample(file, record + 3 * s);
            sum += value;
            peak = Math.max(peak, Math.abs(value));
        }
        // Unfiltered samples would sit near 400000 counts. The mean must be within 20 of zero and
        // the peak within 100 of the 2000-count sine.
        assertEquals(0, sum / 500, 20);
        assertEquals(2000, peak, 100);
    }
}
