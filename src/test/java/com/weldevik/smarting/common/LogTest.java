/*
 * Checks two things about the log file writer. First, a log whose folder cannot be created leaves
 * packet handling working. Second, a log in a usable folder gets one file in a per-day subfolder
 * whose text starts with the connection line.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.worker.WriteToLogFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logHoldsTheConnectionLineAndAnUnopenedLogLeavesAcquisitionRunning() throws Exception {
        // The parent folder does not exist. Both packets must still reach the buffer.
        WriteToLogFile.createInstance(new File(folder.getRoot(), "missing/parent").getPath());
        final MinimalDevice unlogged = new MinimalDevice();
        unlogged.feed(MinimalDevice.packet(1, 0, 0));
        unlogged.feed(MinimalDevice.packet(2, 0, 0));
        WriteToLogFile.destroyInstance();
        assertEquals(2, unlogged.getBuffer().getBufferRaw(DeviceChannel.Fp1).getLength());

        WriteToLogFile.createInstance(folder.getRoot().getPath());
        final MinimalDevice device = new MinimalDevice();
        device.feed(MinimalDevice.packet(1, 0, 0));
        WriteToLogFile.destroyInstance();
        // The log lands in logFiles/<dd_MM_yy>_logFiles under the given folder, as the only file
        // there, with a name starting "log_".
        final File day = new File(folder.getRoot(), "logFiles/"
                + new SimpleDateFormat("dd_MM_yy").format(new Date()) + "_logFiles");
        final File[] logs = day.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("log_"));
        final String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.startsWith("Uspostavljanje komunikacije "));
    }
}
