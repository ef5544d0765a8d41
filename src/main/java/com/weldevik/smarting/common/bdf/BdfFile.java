/*
 * Writes a BDF file. Headers go directly into the buffered stream. writeData then transposes each
 * frame into per-channel record buffers and hands each full record to a background WriterThread,
 * alternating two buffers so one fills while the other is written. writeChannelHeaders must run
 * before writeData, because it allocates those buffers. close waits for the writer, flushes, and
 * rewrites the record count in the header in place.
 */
package com.weldevik.smarting.common.bdf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BdfFile {

  private BdfFileHeader header;

  private final FileOutputStream fileOutput;
  private final BufferedOutputStream output;

  private volatile boolean dataReady = false;
  private volatile boolean writing = false;

  private byte[][] firstBuffer;
  private byte[][] secondBuffer;

  private int channelCount;
  private int samplesPerRecord;

  private byte[][] activeBuffer;
  private int offset;

  private int dataRecordCount;
  private volatile boolean closed = false;

  private WriterThread writer;

  public BdfFile(String filePath) throws IOException {
    this.fileOutput = new FileOutputStream(filePath);
    // The writer thread starts here and waits until a record is signalled.
    this.output = new BufferedOutputStream(fileOutput, 256);
    writer = new WriterThread();
    writer.start();
  }

  public void writeHeader(BdfFileHeader header) throws IOException {
    if(closed) {
      throw new IllegalStateException("File is closed.");
    }
    this.header = header;
    BdfUtils.writeFileHeader(header, output);
  }

  public void writeChannelHeaders(BdfChannelHeader[] channelHeaders, int samplesPerRecord) throws IOException {
    if(closed) {
      throw new IllegalStateException("File is closed.");
    }
    BdfUtils.writeChannelHeaders(channelHeaders, output);
    this.channelCount = channelHeaders.length;
    this.samplesPerRecord = samplesPerRecord;
    // Each row holds one channel's record: samplesPerRecord samples of 3 bytes each, e.g. 500
    // samples give 1500 bytes.
    firstBuffer = new byte[channelCount][samplesPerRecord * 3];
    secondBuffer = new byte[channelCount][samplesPerRecord * 3];
    activeBuffer = firstBuffer;
    offset = 0;
  }

  public void writeData(byte[] data) throws IOException {
    if(closed) {
      throw new IllegalStateException("File is closed.");
    }
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < channelCount; j++) {
        // Reverses byte order: i = 0 takes data[j*3 + 2], so a frame's big-endian 1C 00 05 is
        // stored little-endian as 05 00 1C.
        activeBuffer[j][offset + i] = data[j * 3 + (3 - (i + 1))];
      }
    }
    offset += 3;
    if (offset == samplesPerRecord * 3) {
      dataRecordCount++;
      offset = 0;
      // Throws rather than hand over another block while the writer is busy, because the next
      // active buffer would be the one being written.
      if (writing) throw new IOException("File write is too slow.");
      // pendingBlocks is set before signalWrite so the woken writer finds the block.
      writer.pendingBlocks = activeBuffer;
      writer.signalWrite();
      if (activeBuffer == firstBuffer) {
        activeBuffer = secondBuffer;
      } else {
        activeBuffer = firstBuffer;
      }
    }
  }

  public void close() throws IOException {
    if(closed) {
      throw new IllegalStateException("File is already closed.");
    }
    closed = true;
    // Only full records were handed to the writer, so a partly filled record at close is neither
    // in the file nor in the count.
    drainAndStop();
    // Flushing first empties the buffer, so no buffered data is written after the channel has been
    // moved to the header.
    output.flush();
    updateHeaderRecords();
    output.flush();
    output.close();
  }

  private void updateHeaderRecords() throws IOException {
    header.updateDataRecords(dataRecordCount);
    FileChannel channel = fileOutput.getChannel();
    // offset of the data records field in the file header
    channel.position(236L);
    // Writes the 8-byte count over the -1 placeholder; 236 = 1 + 7 + 80 + 80 + 8 + 8 + 8 + 44, the
    // sizes of the fields before it.
    channel.write(ByteBuffer.wrap(header.dataRecords));
  }

  /**
   * Waits until the current block is written, then wakes the writer and waits for it to end.
   */
  private void drainAndStop() {
    while (writing) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // closed is already true, so after the interrupt the wait loop in awaitWrite ends and run
    // returns unless a block was just signalled.
    writer.interrupt();
    try {
      writer.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private class WriterThread extends Thread {
    byte[][] pendingBlocks;

    @Override
    public void run() {
      while (true) {
        if (pendingBlocks != null) {
          // Volatile, so writeData and drainAndStop see that a block is in progress.
          writing = true;
          for (int i = 0; i < channelCount; i++) {
            try {
              output.write(pendingBlocks[i]);
            } catch (IOException e) {
              throw new IllegalStateException(e);
            }
          }
          pendingBlocks = null;
          writing = false;
        }
        // Clearing the flag makes awaitWrite block until the next signalWrite.
        dataReady = false;
        if (!awaitWrite()) {
          return;
        }
      }
    }

    synchronized void signalWrite() {
      dataReady = true;
      this.notify();
    }

    /**
     * Waits for the next block; returns false once the file is closed and no block is pending.
     */
    synchronized boolean awaitWrite() {
      while (!dataReady && !closed) {
        try {
          this.wait();
        } catch (InterruptedException ignore) {}
      }
      return dataReady;
    }
  }
}
