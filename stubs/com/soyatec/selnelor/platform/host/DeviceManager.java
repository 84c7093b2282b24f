// Stand-in for the device platform (com.soyatec.selnelor.platform.api), which is the maker's and not available here.
package com.soyatec.selnelor.platform.host;

import com.soyatec.selnelor.platform.api.IDeviceChangedListener;
import com.soyatec.selnelor.platform.api.IDeviceManager;
import com.soyatec.selnelor.platform.api.chips.Chip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the chips by name and the current device, and tells its listeners when the current device changes.
 */
public class DeviceManager implements IDeviceManager {

    private final Map<String, Chip> chips = new LinkedHashMap<String, Chip>();

    private final List<IDeviceChangedListener> listeners = new ArrayList<IDeviceChangedListener>();

    private String currentDevice;

    public DeviceManager(Chip... chips) {
        for (Chip chip : chips) {
            this.chips.put(chip.getName(), chip);
        }
    }

    @Override
    public void addDeviceChangedListener(IDeviceChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDeviceChangedListener(IDeviceChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getCurrentDevice() {
        return currentDevice;
    }

    @Override
    public Chip findChipByName(String name) {
        return chips.get(name);
    }

    /**
     * Makes the named chip the current device and tells the listeners.
     */
    public void setCurrentDevice(String name) {
        if (name.equals(currentDevice)) {
            return;
        }
        currentDevice = name;
        Chip chip = findChipByName(name);
        for (IDeviceChangedListener listener : new ArrayList<IDeviceChangedListener>(listeners)) {
            listener.deviceChanged(chip);
        }
    }
}
