// Stand-in for the device platform (com.soyatec.selnelor.platform.api), which is the maker's and not available here.
package com.soyatec.selnelor.platform.api;

import com.soyatec.selnelor.platform.api.chips.Chip;

/**
 * Knows the chips and which one is the current device.
 */
public interface IDeviceManager {

    void addDeviceChangedListener(IDeviceChangedListener listener);

    void removeDeviceChangedListener(IDeviceChangedListener listener);

    /**
     * @return the name of the current device, or null when none is chosen
     */
    String getCurrentDevice();

    /**
     * @return the chip with that name, or null when there is none
     */
    Chip findChipByName(String name);
}
