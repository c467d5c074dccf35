/*
 * Stand-in for the Datalogic SDK's DLBatteryManager: answers with the battery pack's status and
 * manufacturer info, set by whoever drives the device.
 */
package com.datalogic.device.battery;

public class DLBatteryManager {
    private static final DLBatteryManager INSTANCE = new DLBatteryManager();

    public BatteryStatus status = new BatteryStatus();
    public ManufacturerInfo info = new ManufacturerInfo();

    public static DLBatteryManager getInstance() {
        return INSTANCE;
    }

    public BatteryStatus getBatteryStatus() {
        return this.status;
    }

    public ManufacturerInfo getManufacturerInfo() {
        return this.info;
    }
}
