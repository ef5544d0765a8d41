package com.weldevik.smarting.common;

import com.weldevik.smarting.common.command.DeviceChannel;
import com.weldevik.smarting.common.worker.DeviceBufferAccessor;

/**
 * Forwards DeviceBufferAccessor hooks to DeviceBuffer's package-private members so the worker
 * package can push decoded packets, toggle filtering and read impedance buffers; DeviceBuffer's
 * static initializer installs it.
 */
public class DeviceBufferAccessorImpl extends DeviceBufferAccessor {

    @Override
    protected void putData(final byte[] data, final float mili, final float nano,
                           final float sample, final DeviceBuffer deviceBuffer) {
        // The accessor's sample argument becomes the buffer's sample count, which drives the
        // timestamp step refreshes.
        deviceBuffer.putData(data, mili, nano, sample);
    }

    @Override
    protected void setFiltering(final boolean filtering, final DeviceBuffer deviceBuffer) {
        deviceBuffer.setFiltering(filtering);
    }

    @Override
    protected DeviceChannelBuffer getImpedanceBufferForChannel(final DeviceChannel channel,
                                                               final DeviceBuffer deviceBuffer) {
        return deviceBuffer.getImpedanceBuffer(channel);
    }
}
