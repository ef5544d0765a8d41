/*
 * Holds one process-wide implementation through which worker code writes samples into a
 * DeviceBuffer. It also switches the buffer's filtering and fetches a channel's impedance buffer.
 */
package com.weldevik.smarting.common.worker;

import com.weldevik.smarting.common.DeviceBuffer;
import com.weldevik.smarting.common.DeviceChannelBuffer;
import com.weldevik.smarting.common.command.DeviceChannel;

/**
 * Used for manipulating with device buffer.
 */
public abstract class DeviceBufferAccessor {

    private static volatile DeviceBufferAccessor defaultInstance;

    public static DeviceBufferAccessor getDefault() {
        DeviceBufferAccessor result = defaultInstance;
        if (result == null) {
            throw new IllegalStateException("Something is wrong: " + result);
        }
        return result;
    }

    /**
     * Like the other accessors, the implementation can be set only once. Later calls throw
     * IllegalStateException, and getDefault throws until the first call.
     */
    public static void setDefault(DeviceBufferAccessor im) {
        if (defaultInstance != null) {
            throw new IllegalStateException();
        }

        defaultInstance = im;
    }

    protected abstract void putData(byte[] data, float mili, float nano, float sample, DeviceBuffer buffer);

    protected abstract void setFiltering(boolean isFiltered, DeviceBuffer buffer);

    protected abstract DeviceChannelBuffer getImpedanceBufferForChannel(DeviceChannel channel, DeviceBuffer buffer);
}
