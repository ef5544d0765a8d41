package com.weldevik.smarting.common;

/**
 * A marker value waiting to be written into the status channel of one recorded sample.
 */
public class Marker_udp {

    /**
     * Both fields are final, so a marker for another sample needs a new instance.
     */
    private final int sample;
    private final byte value;

    public Marker_udp(final int sample, final byte value) {
        this.sample = sample;
        this.value = value;
    }

    public int getSample() {
        return sample;
    }

    public byte getValue() {
        return value;
    }
}
