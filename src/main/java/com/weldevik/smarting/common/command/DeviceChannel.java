/*
 * Lists 24 channels, each mapped to one bit in one of three selection bytes. toBitmasks ORs a
 * group of channels into those three bytes for a select-channels command. A static table holds an
 * editable name for each index from 0 to 23.
 */
package com.weldevik.smarting.common.command;

/**
 * Device supports up to 24 channels.
 */
public enum DeviceChannel {

    Fp1(0, 1),
    Fp2(0, 2),
    Fz(0, 4),
    F7(0, 8),
    F8(0, 16),
    FC1(0, 32),
    FC2(0, 64),
    Cz(0, 128),
    C3(1, 1),
    C4(1, 2),
    T7(1, 4),
    T8(1, 8),
    CPz(1, 16),
    CP1(1, 32),
    CP2(1, 64),
    CP5(1, 128),
    CP6(2, 1),
    Tp9(2, 2),
    Tp10(2, 4),
    Pz(2, 8),
    P3(2, 16),
    P4(2, 32),
    O1(2, 64),
    O2(2, 128);

    private char byteIndex = 0;
    private char bitMask;

    /** Static array of channel names. **/
    private static String[] channelNames = {
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "", "", ""
    };

    /**
     * i must be 0 to 23, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static String getChannelName(int i) {
        return channelNames[i];
    }

    public static void setChannelName(int i, String name) {
        channelNames[i] = name;
    }

    DeviceChannel(int byteIndex, int bitMask) {
        this.byteIndex = (char) byteIndex;
        this.bitMask = (char) bitMask;
    }

    /**
     * Listing a channel twice has no extra effect because OR keeps a set bit set. For example,
     * {Fp1, Cz, C3} gives [129, 1, 0]. An empty array gives three zeros.
     */
    static char[] toBitmasks(DeviceChannel[] channels) {
        // One mask per byte index (0..2).
        char[] selectedChannels = new char[3];
        for (DeviceChannel channel : channels) {
            selectedChannels[channel.byteIndex] |= channel.bitMask;
        }
        return selectedChannels;
    }
}
