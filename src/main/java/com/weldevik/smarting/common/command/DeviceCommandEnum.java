/*
 * Command strings sent to the device, each framed by > and <. Only SELECT_CHANNELS holds a %s
 * placeholder, which getCommand(extras) fills.
 */
package com.weldevik.smarting.common.command;

public enum DeviceCommandEnum {

    /** Command for turning on EEG box. **/
    ON(">ON<"),
    OFF(">OFF<"),

    NORMAL(">NORMAL<"),
    TEST(">TEST<"),
    REFON(">REFON<"),
    REFOFF(">REFOFF<"),
    IMPON(">IMPON<"),
    IMPOFF(">IMPOFF<"),
    SELECT_CHANNELS(">SC%s<"),
    NOISE(">NOISE<"),

    HZ500(">500<"),
    VER(">VER<"),
    HZ250(">250<");

    private String command = null;

    public String getCommand() {
        return command;
    }

    /**
     * Templates without %s come back unchanged, because String.format ignores extra arguments.
     */
    public String getCommand(String extras) {
        return String.format(command, extras);
    }

    DeviceCommandEnum(String command) {
        this.command = command;
    }
}
