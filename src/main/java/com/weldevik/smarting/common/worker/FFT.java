package com.weldevik.smarting.common.worker;

public class FFT {

    private static double[] real;
    private static double[] imag;

    static {
        real = new double[256];
        imag = new double[256];
    }

    /**
     * Performs an in-place FFT on the input, returns the frequency spectrum
     * in <code>inputReal</code> and <code>inputImag</code>, scaled by 1/sqrt(length).
     * Inputs whose length is not a power of two are left unchanged.
     *
     * @param inputReal this array of float is to be transformed; it is returned containing
     *                  the real part of the frequency spectrum
     * @param inputImag this array of float is to be transformed; it is returned containing
     *                  the imaginary part of the frequency spectrum.
     *                  must be the same length as <code>inputReal</code>
     * @param direct    true for the forward transform, false for the inverse
     */
    public static void fft(float[] inputReal, float[] inputImag, boolean direct) {
        int length = inputReal.length;
        double logLength = Math.log(length) / Math.log(2);
        if ((int) logLength - logLength != 0)
            return;

        int exp = (int) logLength;
        int n2 = length / 2;
        int nn1 = exp - 1;

        double theta = direct ? -2 * Math.PI : 2 * Math.PI;
        if (length > FFT.real.length) {
            FFT.real = new double[length];
            FFT.imag = new double[length];
        }
        for (int i = 0; i < length; i++) {
            FFT.real[i] = inputReal[i];
            FFT.imag[i] = inputImag[i];
        }
        int k = 0;
        for (int l = 1; l <= exp; l++) {
            for (; k < length; k += n2) {
                for (int i = 1; i <= n2; i++) {
                    double arg = theta * revbin(k >> nn1, exp) / length;
                    double wr = Math.cos(arg);
                    double wi = Math.sin(arg);
                    double tr = FFT.real[k + n2] * wr + FFT.imag[k + n2] * wi;
                    double ti = FFT.imag[k + n2] * wr - FFT.real[k + n2] * wi;
                    FFT.real[k + n2] = FFT.real[k] - tr;
                    FFT.imag[k + n2] = FFT.imag[k] - ti;
                    FFT.real[k] += tr;
                    FFT.imag[k] += ti;
                    k++;
                }
            }
            k = 0;
            nn1--;
            n2 /= 2;
        }
        for (int i = 0; i < length; i++) {
            int j = revbin(i, exp);
            if (j > i) {
                double db = FFT.real[i];
                double dj = FFT.imag[i];
                FFT.real[i] = FFT.real[j];
                FFT.imag[i] = FFT.imag[j];
                FFT.real[j] = db;
                FFT.imag[j] = dj;
            }
        }

        double scale = 1.0 / Math.sqrt(length);
        for (int i = 0; i < length; i++) {
            inputReal[i] = (float) (FFT.real[i] * scale);
            inputImag[i] = (float) (FFT.imag[i] * scale);
        }
    }

    /**
     * Returns the lowest <code>nBits</code> bits of <code>index</code> in reverse order.
     *
     * @param index int
     * @param nBits int
     * @return int
     */
    private static int revbin(int index, int nBits) {
        int res = 0;
        int q1 = index;
        for (int i = 1; i <= nBits; i++) {
            int i1 = 2 * res + q1;
            q1 = q1 / 2;
            res = i1 - 2 * q1;
        }
        return res;
    }
}
