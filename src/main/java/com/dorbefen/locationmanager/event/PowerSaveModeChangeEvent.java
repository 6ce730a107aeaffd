package com.dorbefen.locationmanager.event;

/** The device's power-save mode was turned on or off. */
public class PowerSaveModeChangeEvent {
    private final boolean isPowerSaveMode;

    public PowerSaveModeChangeEvent(boolean isPowerSaveMode) {
        this.isPowerSaveMode = isPowerSaveMode;
    }

    /**
     * True when power-save mode is now on.
     */
    public boolean isPowerSaveMode() { return isPowerSaveMode; }
}
