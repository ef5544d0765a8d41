/*
 * Supplies DeviceStatusAccessorFromBDF's firmware check by reading the old-firmware flag directly
 * from the DeviceStatus.
 */
package com.weldevik.smarting.common;

import com.weldevik.smarting.common.bdf.DeviceStatusAccessorFromBDF;

final class OldFirmwareAccessor extends DeviceStatusAccessorFromBDF {

    @Override
    protected boolean isOldFirmware(DeviceStatus status) {
        return status.isOldFirmware();
    }
}
