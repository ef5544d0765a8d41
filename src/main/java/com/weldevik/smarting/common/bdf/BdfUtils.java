/*
 * Static helpers that build and write a fixed-width binary header. copyPadded and fillWithSpaces
 * prepare space-padded byte fields. writeFileHeader writes the file header's byte arrays in a
 * fixed order, and writeChannelHeaders writes the per-channel arrays grouped attribute by
 * attribute. Nothing is written between fields, so the resulting layout is the arrays' lengths
 * added up in call order. Neither writer flushes or closes the stream.
 */
package com.weldevik.smarting.common.bdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BdfUtils {

    /**
     * Sets values of value into array and fill remaining fields with space characters. Works as with
     * fixed size strings in C: a longer value is cut to the array's length.
     *
     * @param value String
     * @param array array of bytes in which value has to be put in
     */
    static void copyPadded(String value, byte[] array) {
        // The whole array is set to spaces first so that a short value ends up right-padded. For
        // example, "EEG" copied into an 8-byte array gives the bytes of "EEG" followed by five
        // spaces.
        Arrays.fill(array, (byte) 0x20);
        // getBytes() uses the platform default charset, so a character that encodes to several
        // bytes takes up more than one slot. The length limit applies to the encoded bytes, not to
        // the characters.
        byte[] arr = value.getBytes();
        // Math.min keeps the copy inside both arrays. A value longer than the field is cut at the
        // field's length, and an empty value leaves the field all spaces.
        System.arraycopy(arr, 0, array, 0, Math.min(arr.length, array.length));
    }

    static void fillWithSpaces(byte[] array) {
        Arrays.fill(array, (byte) 0x20);
    }

    /**
     * The order of these writes sets the byte layout of the file header. Reordering them, or
     * changing any array's length, moves every later field.
     */
    static void writeFileHeader(BdfFileHeader header, OutputStream stream) throws IOException {
        stream.write(header.idByte);
        stream.write(header.identification);
        stream.write(header.subjectId);
        stream.write(header.recordingId);
        stream.write(header.startDate);
        stream.write(header.startTime);
        stream.write(header.headerLength);
        stream.write(header.reserved);
        stream.write(header.dataRecords);
        stream.write(header.duration);
        stream.write(header.channelCount);
    }

    // Channel types: 1 and 5 share the common fields, 2, 3 and 4 have their own.
    static void writeChannelHeaders(BdfChannelHeader[] headers, OutputStream stream) throws IOException {
        // Each attribute is written for every channel before the next attribute starts. With
        // channels A and B the output is labelA labelB transducerA transducerB and so on, so the
        // array order must be the same in every loop.
        for (BdfChannelHeader header : headers) {
            stream.write(header.label);
        }
        for (BdfChannelHeader header : headers) {
            stream.write(header.transducerType);
        }
        // The four type-dependent loops pick one array per channel. A channel whose getType() is
        // outside 1 to 5 contributes no bytes to these four attributes.
        for (BdfChannelHeader header : headers) {
            if (header.getType() == 1 || header.getType() == 5)
                stream.write(header.physicalDimension);
            if (header.getType() == 2)
                stream.write(header.gyroDimension);
            if (header.getType() == 3)
                stream.write(header.accDimension);
            if (header.getType() == 4)
                stream.write(header.gpsDimension);
        }
        for (BdfChannelHeader header : headers) {
            if (header.getType() == 1 || header.getType() == 5)
                stream.write(header.physicalMinimum);
            if (header.getType() == 2)
                stream.write(header.gyroPhysicalMinimum);
            if (header.getType() == 3)
                stream.write(header.accPhysicalMinimum);
            if (header.getType() == 4)
                stream.write(header.gpsPhysicalMinimum);
        }
        for (BdfChannelHeader header : headers) {
            if (header.getType() == 1 || header.getType() == 5)
                stream.write(header.physicalMaximum);
            if (header.getType() == 2)
                stream.write(header.gyroPhysicalMaximum);
            if (header.getType() == 3)
                stream.write(header.accPhysicalMaximum);
            if (header.getType() == 4)
                stream.write(header.gpsPhysicalMaximum);
        }
        for (BdfChannelHeader header : headers) {
            if (header.getType() == 1 || header.getType() == 5)
                stream.write(header.digitalMinimum);
            if (header.getType() == 2)
                stream.write(header.gyroDigitalMinimum);
            if (header.getType() == 3)
                stream.write(header.accDigitalMinimum);
            if (header.getType() == 4)
                stream.write(header.gpsDigitalMinimum);
        }
        for (BdfChannelHeader header : headers) {
            if (header.getType() == 1 || header.getType() == 5)
                stream.write(header.digitalMaximum);
            if (header.getType() == 2)
                stream.write(header.gyroDigitalMaximum);
            if (header.getType() == 3)
                stream.write(header.accDigitalMaximum);
            if (header.getType() == 4)
                stream.write(header.gpsDigitalMaximum);
        }
        // Prefiltering, samples per record and reserved use the same array for every channel type.
        for (BdfChannelHeader header : headers) {
            stream.write(header.prefiltering);
        }
        for (BdfChannelHeader header : headers) {
            stream.write(header.samplesPerRecord);
        }
        for (BdfChannelHeader header : headers) {
            stream.write(header.reserved);
        }
    }
}
