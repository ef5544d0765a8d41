/*
 * Recognizes short text replies, framed by '>' and '<', one byte at a time using static state
 * shared by all callers. start arms three patterns at once (OK, ERR, and "Ver " followed by digit,
 * dot, digit). Each parseByte call advances a shared index and drops patterns that stop matching.
 * On '<' it reports OK or ERR if a pattern matched fully, otherwise NONE. A version reply also
 * records the firmware version and the old-firmware flag in the device status. awaitingResponse is
 * set by the sender and cleared here on OK or ERR.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.Device;
import com.weldevik.smarting.common.DeviceStatus;

class ResponseParser {

    /**
     * parseByte returns IN_PROGRESS while some pattern still matches and NONE once parsing stops.
     */
    static enum ParseResult {

        OK, ERR, IN_PROGRESS, NONE, VER
    }
    
    /**
     * Set by SendTimerTask.writeCommand before each write.
     */
    static boolean awaitingResponse; 

    private static final byte[] okBytes = new byte[]{(byte) 'O', (byte) 'K'};
    private static final byte[] errBytes = new byte[]{(byte) 'E', (byte) 'R', (byte) 'R'};
    private static final byte[] verBytes = new byte[]{(byte) 'V', (byte) 'e', (byte) 'r', (byte) ' ', (byte) 'x', (byte) '.', (byte) 'x'};
    /**
     * Position in all three patterns at once; it advances only while at least one pattern
     * survives.
     */
    private static int matchIndex;
    private static boolean active;
    private static boolean okMatching;
    private static boolean errMatching;
    private static boolean verMatching;
    private static int majorVersion;
    private static int minorVersion;

    private static DeviceStatus deviceStatus;

    static boolean isActive() {
        return active;
    }

    /**
     * Must precede parseByte; it captures the device status that the version branch writes to.
     */
    static void start(Device device) {
        
        deviceStatus = device.queryStatus();

        active = true;
        okMatching = true;
        errMatching = true;
        verMatching = true;
        majorVersion = 0;
        minorVersion = 0;
        matchIndex = 0;
    }

    static ParseResult parseByte(final byte b) {

        switch (b) {
            case '<':

                // A version reply is reported as OK. Example: ">OK<" reaches '<' with matchIndex
                // 2, equal to the OK length.
                if ((okMatching && matchIndex == okBytes.length) || (verMatching && matchIndex == verBytes.length)) {
                    awaitingResponse = false;                    
                    return ParseResult.OK;
                } else if (errMatching && matchIndex == errBytes.length) {
                    awaitingResponse = false;
                    return ParseResult.ERR;
                } else {
                    // A '<' with no complete match deactivates the parser.
                    reset();
                    return ParseResult.NONE;                    
                }
               
            default:

                // A flag that failed stays failed, so a mismatch ends that pattern for the rest
                // of the reply.
                if (matchIndex >= okBytes.length) {
                    // Past a pattern's length, any byte other than '<' rules that pattern out.
                    okMatching = false;
                } else {
                    okMatching = okMatching && b == okBytes[matchIndex];
                }

                if (matchIndex >= errBytes.length) {
                    errMatching = false;
                } else {
                    errMatching = errMatching && b == errBytes[matchIndex];
                }

                if (matchIndex >= verBytes.length || !verMatching) {
                    verMatching = false;
                } else if (b == verBytes[matchIndex]) {
                    verMatching = true;
                } else {

                    // Positions 4 and 6 accept any byte as a digit and b - 48 turns an ASCII digit
                    // into its value; "Ver 1.7" gives major 1 and minor 7, so version "1.7".
                    if (matchIndex == 4 || matchIndex == 6) {
                        if (matchIndex == 4) {
                            majorVersion = b - 48;
                        }
                        if (matchIndex == 6) {
                            minorVersion = b - 48;
                            // A minor version below 6 is old firmware.
                            if (minorVersion >= 6) {
                                DeviceStatusAccessorFromWorker.getDefault().setOldFirmware(false, deviceStatus);
                            } else {
                                DeviceStatusAccessorFromWorker.getDefault().setOldFirmware(true, deviceStatus);
                            }
                            final String firmwareVersion = String.valueOf(majorVersion) + "." + String.valueOf(minorVersion);
                            DeviceStatusAccessorFromWorker.getDefault().setFirmwareVersion(firmwareVersion, deviceStatus);
                        }
                        verMatching = true;
                    } else {
                        verMatching = false;
                    }
                }
                // Once all three fail, the parser deactivates and ignores the rest of the frame
                // until the next '>'.
                if (!okMatching && !errMatching && !verMatching) {
                    reset();
                    return ParseResult.NONE;                    
                }
                matchIndex++;
                return ParseResult.IN_PROGRESS;
                
        }    
        
    }
 

    /**
     * awaitingResponse is left unchanged.
     */
    static void reset() {
        ResponseParser.active = false;
        ResponseParser.okMatching = false;
        ResponseParser.errMatching = false;
        ResponseParser.verMatching = false;
        ResponseParser.matchIndex = 0;
    }
}
