/*
 * Listener for recording start, stop and error, plus elapsed-seconds updates.
 */
package com.weldevik.smarting.common.callback;

public interface DeviceRecordingCallback {

    void onRecordingStarted();

    void onRecordingStopped();

    void onRecordingError();

    void onRecordingElapsedTimeUpdate(long seconds);
}
