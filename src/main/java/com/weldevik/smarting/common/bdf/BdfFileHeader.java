/*
 * Builds the 256-byte BDF file header as space-padded ASCII fields filled with defaults at
 * construction. These are the BIOSEMI identification, the current local date and time, the 24BIT
 * marker, and a record count of -1 that updateDataRecords replaces at close. withNumberOfChannels
 * also derives the total header length.
 */
package com.weldevik.smarting.common.bdf;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BdfFileHeader {
  /**
   * 0xFF followed by ASCII BIOSEMI marks a BDF rather than an EDF file.
   */
  byte idByte = (byte) -1; //0x FF
  byte[] identification = new byte[7];
  byte[] subjectId = new byte[80];
  byte[] recordingId = new byte[80];
  byte[] startDate = new byte[8];
  byte[] startTime = new byte[8]; //hh.mm.ss
  byte[] headerLength = new byte[8];
  byte[] reserved = new byte[44]; //24BIT
  byte[] dataRecords = new byte[8];
  byte[] duration = new byte[8];
  byte[] channelCount = new byte[4];

  public BdfFileHeader(int duration, int channelCount) {
    BdfUtils.copyPadded("BIOSEMI", identification);
    BdfUtils.fillWithSpaces(subjectId);
    BdfUtils.fillWithSpaces(recordingId);
    setStartDateTime();
    BdfUtils.copyPadded("24BIT", reserved);
    // -1 stands for an unknown record count until BdfFile writes the real count at close.
    BdfUtils.copyPadded("-1", dataRecords);
    withDuration(duration);
    withNumberOfChannels(channelCount);
  }

  public BdfFileHeader withSubjectId(String subjectId) {
    BdfUtils.copyPadded(subjectId, this.subjectId);
    return this;
  }

  public BdfFileHeader withRecordingId(String recordingId) {
    BdfUtils.copyPadded(recordingId, this.recordingId);
    return this;
  }

  public BdfFileHeader withDuration(int seconds) {
    BdfUtils.copyPadded(String.valueOf(seconds), duration);
    return this;
  }

  public BdfFileHeader withNumberOfChannels(int nChannels) {
    // 256 bytes for this header plus 256 per channel; 31 channels give 8192.
    int byteCount = 256 + nChannels * 256;
    BdfUtils.copyPadded(String.valueOf(nChannels), channelCount);
    BdfUtils.copyPadded(String.valueOf(byteCount), headerLength);
    return this;
  }

  public void updateDataRecords(int dataRecordCount) {
    BdfUtils.copyPadded(String.valueOf(dataRecordCount), dataRecords);
  }

  private void setStartDateTime() {
    Date date = new Date();
    // Both strings come from the same Date in the JVM's default time zone, so date and time agree.
    SimpleDateFormat Dformat = new SimpleDateFormat("dd.MM.yy");
    String dateString = Dformat.format(date);
    // HH is the 24-hour clock that BDF's start time uses.
    SimpleDateFormat Tformat = new SimpleDateFormat("HH.mm.ss");
    String timeString = Tformat.format(date);
    BdfUtils.copyPadded(dateString, startDate);
    BdfUtils.copyPadded(timeString, startTime);
  }
}
