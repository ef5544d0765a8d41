/*
 * Estimates the device's real sampling frequency with a running regression of sample number
 * against arrival time, and writes the estimate and period into the device status after every
 * sample. All state is static: createInstance records the device, sampleFreq feeds one sample, and
 * destroyInstance resets everything through uninit. Two sets of accumulators run side by side. The
 * filtered set undoes any sample that lowers the correlation too far, and only that set drives the
 * estimate.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.Device;

/**
 * It is used to match sampling frequency of device and phone.
 *
 * A running linear regression between the device sample number
 * and the corresponding arrival nanotime. The estimated frequency
 * is only used once more than 15000 samples were regressed and
 * is kept within a narrow range around the nominal frequency.
 */
public class LinearRegression {

    /**
     * Starts at the 500 Hz-mode default; restartRegression reloads it for the device's current
     * mode.
     */
    private static double currentFreq = 500.01;
    /**
     * Default correction frequency.
     */
    private static double defaultFreq = currentFreq;

    /**
     * An estimate outside these bounds keeps the previous frequency instead of being clamped to
     * the bound.
     */
    private static double maxFreq = 500.03;
    private static double minFreq = 499.97;

    /**
     * Unfiltered accumulators: they take every sample, are never rolled back, and feed only the
     * logged ratio.
     */
    private static double meanX = 0;
    private static double meanY = 0;
    private static double sumSqDevX = 0;
    private static double sumSqDevY = 0;
    private static double sumCrossDev = 0;
    private static double sumSqX = 0;
    private static double sumSqY = 0;
    private static double prevMeanX = 0;
    private static double prevMeanY = 0;
    private static double stdDevX = 0;
    private static double stdDevY = 0;
    /**
     * Filtered accumulators: updated like the unfiltered ones, but restored from the prev* copies
     * when a sample is rejected.
     */
    private static double filteredMeanX = 0;
    private static double filteredMeanY = 0;
    private static double filteredSumSqX = 0;
    private static double filteredSumSqY = 0;
    private static double filteredCross = 0;
    private static double filteredSxx = 0;
    private static double filteredSyy = 0;
    private static double prevFilteredMeanX = 0;
    private static double prevFilteredMeanY = 0;
    private static double prevFilteredSumSqX = 0;
    private static double prevFilteredSumSqY = 0;
    private static double prevSxx = 0;
    private static double prevSyy = 0;
    private static double prevCross = 0;
    private static double filteredStdDevX = 0;
    private static double filteredStdDevY = 0;
    private static double ratio = 0;
    private static double filteredRatio = 0;
    private static double prevCorr = 0;
    private static double corr = 0;
    /**
     * The last filtered ratio that passed the correlation check; it becomes the frequency once the
     * count passes 15000.
     */
    private static double acceptedRatio = 0;
    private static double corrDelta = 0;

    private static LinearRegression instance;
    private static Device device;

    /**
     * Must run before sampleFreq or restartRegression, because both read the static device.
     */
    public static void createInstance(Device device) {
        LinearRegression.instance = new LinearRegression();
        LinearRegression.instance.init(device);
    }

    public static void destroyInstance() {
        if(LinearRegression.instance != null) {
            LinearRegression.instance.uninit();
            LinearRegression.instance = null;
        }
    }

    public static LinearRegression instance() {
        return LinearRegression.instance;
    }

    public void init(Device device) {
        LinearRegression.device = device;
    }

    public void uninit() {
        restartRegression();
    }

    /**
     * The means are true running averages only if validRc counts samples 1, 2, 3 and so on. When
     * validRc is 1, every (validRc - 1.0) divisor meets a zero sum, and the standard deviations
     * come out NaN.
     */
    private double updateRegression(int numRc, int validRc, double nanoRc) {
        prevMeanX = meanX;
        prevMeanY = meanY;

        // Running mean: with prevMeanX 10 after four samples and a fifth numRc of 15, meanX
        // becomes 10 + 5/5 = 11.
        meanX = prevMeanX + (numRc - prevMeanX) / validRc;
        meanY = prevMeanY + (nanoRc - prevMeanY) / validRc;

        sumSqDevX += (numRc - prevMeanX) * (numRc - meanX);
        sumSqDevY += (nanoRc - prevMeanY) * (nanoRc - meanY);
        sumCrossDev += (numRc - meanX) * (nanoRc - meanY);

        sumSqX += (numRc - meanX) * (numRc - meanX);
        sumSqY += (nanoRc - meanY) * (nanoRc - meanY);

        // These copies are taken before each update so that a rejected sample can be fully undone
        // below.
        prevFilteredMeanX = filteredMeanX;
        prevFilteredMeanY = filteredMeanY;
        prevFilteredSumSqX = filteredSumSqX;
        prevFilteredSumSqY = filteredSumSqY;
        prevSxx = filteredSxx;
        prevSyy = filteredSyy;
        prevCross = filteredCross;

        filteredMeanX = prevFilteredMeanX + (numRc - prevFilteredMeanX) / validRc;
        filteredMeanY = prevFilteredMeanY + (nanoRc - prevFilteredMeanY) / validRc;
        filteredSumSqX += (numRc - prevFilteredMeanX) * (numRc - filteredMeanX);
        filteredSumSqY += (nanoRc - prevFilteredMeanY) * (nanoRc - filteredMeanY);
        filteredCross += (numRc - filteredMeanX) * (nanoRc - filteredMeanY);
        filteredSxx += (numRc - filteredMeanX) * (numRc - filteredMeanX);
        filteredSyy += (nanoRc - filteredMeanY) * (nanoRc - filteredMeanY);
        // On the first sample both sums are 0, so corr is NaN. NaN fails the corr > 0 test, so
        // corrDelta keeps its previous value.
        corr = filteredCross / Math.sqrt(filteredSxx * filteredSyy);

        stdDevX = Math.sqrt(sumSqDevX / (validRc - 1.0));
        stdDevY = Math.sqrt(sumSqDevY / (validRc - 1.0));
        filteredStdDevX = Math.sqrt(filteredSumSqX / (validRc - 1.0));
        filteredStdDevY = Math.sqrt(filteredSumSqY / (validRc - 1.0));
        ratio = stdDevX / stdDevY;
        filteredRatio = filteredStdDevX / filteredStdDevY;

        // Measures the change in correlation against the room left below 1. For example, prevCorr
        // 0.9 and corr 0.89998 give -0.00002 / 0.1 = -0.0002, which rejects the sample.
        if(corr > 0) {
            corrDelta = (corr - prevCorr) / (1 - prevCorr);
        }

        // A rejected sample leaves no trace in the filtered set but stays in the unfiltered one.
        // Until prevCorr moves, corrDelta is either the positive corr or its earlier value, so no
        // sample is rejected.
        if(validRc <= 0 || corrDelta <= -0.0002) {
            // Reject the sample: restore the previous filtered state
            filteredMeanX = prevFilteredMeanX;
            filteredMeanY = prevFilteredMeanY;
            filteredSumSqX = prevFilteredSumSqX;
            filteredSumSqY = prevFilteredSumSqY;
            filteredSxx = prevSxx;
            filteredSyy = prevSyy;
            filteredCross = prevCross;
        } else {
            // A corr of exactly 1 is never stored, because prevCorr 1 would make the next
            // corrDelta divide by zero.
            if(corr < 1 && validRc > 15000)
                prevCorr = corr;
            acceptedRatio = filteredRatio;
        }

        // Logs once every 1000 samples, and only when a log instance exists.
        if((validRc % 1000.0) == 0) {
            if(WriteToLogFile.instance() != null)
                WriteToLogFile.instance().logSamples(ratio, acceptedRatio, corr, validRc);
        }

        double prevFreq = currentFreq;

        // At 15000 samples or fewer the mode default is used; after that the accepted filtered
        // ratio is used.
        if(validRc > 15000)
            currentFreq = acceptedRatio;
        else
            currentFreq = defaultFreq;
        // Keep the frequency within the allowed range
        if(currentFreq > maxFreq)
            currentFreq = prevFreq;
        if(currentFreq < minFreq)
            currentFreq = prevFreq;
        // The period in seconds is stored multiplied by 1e10. For example, 500.01 Hz gives
        // 0.00199996 s, which becomes 19999600, the value restartRegression sets for 500 Hz mode.
        double currTimestamp = 1 / currentFreq;
        DeviceStatusAccessorFromWorker.getDefault().setCurrFreq(currentFreq, device.queryStatus());
        DeviceStatusAccessorFromWorker.getDefault().setCurrTimestamp((long) (currTimestamp * 1e10), device.queryStatus());
        return currentFreq;
    }

    /**
     * Restart regression.
     */
    public void restartRegression() {
        // Clears both sets of accumulators and the correlation history, so the next sample is
        // counted from scratch.
        meanX = 0;
        meanY = 0;
        sumSqDevX = 0;
        sumSqDevY = 0;
        sumCrossDev = 0;
        sumSqX = 0;
        sumSqY = 0;
        prevMeanX = 0;
        prevMeanY = 0;
        stdDevX = 0;
        stdDevY = 0;
        filteredMeanX = 0;
        filteredMeanY = 0;
        filteredSumSqX = 0;
        filteredSumSqY = 0;
        filteredCross = 0;
        filteredSxx = 0;
        filteredSyy = 0;
        prevFilteredMeanX = 0;
        prevFilteredMeanY = 0;
        prevFilteredSumSqX = 0;
        prevFilteredSumSqY = 0;
        prevSxx = 0;
        prevSyy = 0;
        prevCross = 0;
        filteredStdDevX = 0;
        filteredStdDevY = 0;
        ratio = 0;
        filteredRatio = 0;
        prevCorr = 0;
        corr = 0;
        acceptedRatio = 0;
        corrDelta = 0;

        // Any frequency mode other than 500 gets the 250 Hz defaults. 250.01 Hz gives a period
        // timestamp of 39998400.
        if(device.queryStatus().getFreqMod() == 500) {
            DeviceStatusAccessorFromWorker.getDefault().setCurrTimestamp(19999600, device.queryStatus());
            currentFreq = 500.01;
            defaultFreq = currentFreq;
            maxFreq = 500.03;
            minFreq = 499.97;
        } else {
            DeviceStatusAccessorFromWorker.getDefault().setCurrTimestamp(39998400, device.queryStatus());
            currentFreq = 250.01;
            defaultFreq =currentFreq;
            maxFreq = 250.03;
            minFreq = 249.97;
        }
     }

    /**
     * Runs once per received sample, and the return value is the frequency just stored in the
     * device status.
     */
    public double sampleFreq(int numRc, int validRc, double nanoRc) {
        // Regress samples.
        return updateRegression(numRc, validRc, nanoRc);
    }
}
