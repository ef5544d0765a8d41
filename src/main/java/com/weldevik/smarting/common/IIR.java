package com.weldevik.smarting.common;

/**
 * EEG band-pass for one channel at the nominal 500 Hz: a second-order Butterworth high-pass at
 * 1 Hz, which takes off the electrode offset, followed by a second-order Butterworth low-pass at
 * 40 Hz. Each instance keeps its own filter state.
 */
public class IIR {

    private static final double SAMPLE_RATE = 500;
    private static final double[] HIGH_PASS = butterworth(1, true);
    private static final double[] LOW_PASS = butterworth(40, false);

    private final double[] highPassState = new double[2];
    private final double[] lowPassState = new double[2];

    public double filtered(final double sample) {
        return step(LOW_PASS, lowPassState, step(HIGH_PASS, highPassState, sample));
    }

    /**
     * Bilinear-transform biquad with Q = 1/sqrt(2); returns b0, b1, b2, a1, a2 divided by a0.
     */
    private static double[] butterworth(final double cutoff, final boolean highPass) {
        // At 40 Hz, w = 2π·40/500 ≈ 0.503 rad; at 1 Hz it is about 0.0126 rad.
        final double w = 2 * Math.PI * cutoff / SAMPLE_RATE;
        final double cos = Math.cos(w);
        final double alpha = Math.sin(w) / Math.sqrt(2);
        final double a0 = 1 + alpha;
        // b2 equals b0, and b1 is -2·b0 for the high-pass and 2·b0 for the low-pass.
        final double b0 = (highPass ? 1 + cos : 1 - cos) / 2;
        final double b1 = highPass ? -(1 + cos) : 1 - cos;
        return new double[]{b0 / a0, b1 / a0, b0 / a0, -2 * cos / a0, (1 - alpha) / a0};
    }

    /**
     * One sample through a section in transposed direct form II.
     */
    private static double step(final double[] c, final double[] state, final double x) {
        final double y = c[0] * x + state[0];
        // state[0] reads state[1] before state[1] is overwritten below; swapping these two lines
        // changes the output.
        state[0] = c[1] * x - c[3] * y + state[1];
        state[1] = c[2] * x - c[4] * y;
        return y;
    }
}
