// Stand-in for the device platform (com.soyatec.selnelor.platform.api), which is the maker's and not available here.
package com.soyatec.selnelor.platform.api;

import com.soyatec.selnelor.platform.api.chips.Chip;

/**
 * Told by the device manager when the current device (chip) changes.
 */
public interface IDeviceChangedListener {

    void deviceChanged(Chip chip);
}
