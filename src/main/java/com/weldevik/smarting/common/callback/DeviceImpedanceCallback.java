package com.weldevik.smarting.common.callback;

/**
 * Interface for retrieving impedance value after impedance
 * measurements has been requested by the user.
 */
public interface DeviceImpedanceCallback {

    void onImpedance(double[] impedances);
}
