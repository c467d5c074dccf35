/*
 * Stand-in for the Datalogic SDK's BatteryStatus: holds the pack's readings. A reading left unset
 * is unavailable, and its getter throws.
 */
package com.datalogic.device.battery;

public class BatteryStatus {
    public Integer stateOfHealth;
    public Integer chargeCycles;
    public Integer capacityFull;
    public Integer capacityRemaining;
    public Integer timeToEmpty;
    public Integer totalDischarge;

    public int getBatteryStateOfHealth() {
        return this.stateOfHealth;
    }

    public int getChargeCycles() {
        return this.chargeCycles;
    }

    public int getCapacityFull() {
        return this.capacityFull;
    }

    public int getCapacityRemaining() {
        return this.capacityRemaining;
    }

    public int getTimeToEmpty() {
        return this.timeToEmpty;
    }

    public int getTotalDischarge() {
        return this.totalDischarge;
    }
}
