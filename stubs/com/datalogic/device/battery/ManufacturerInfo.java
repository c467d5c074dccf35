/*
 * Stand-in for the Datalogic SDK's ManufacturerInfo: holds the pack's maker data. A number left
 * unset is unavailable, and its getter throws.
 */
package com.datalogic.device.battery;

/**
 * Fields are set directly; an unset number makes its int getter throw on unboxing, while an unset
 * string getter returns null.
 */
public class ManufacturerInfo {
    public String serialNumber;
    public String manufacturer;
    public String modelName;
    public String firmwareVersion;
    public Integer ratedCapacity;
    public Integer fullCapacityDesign;
    public Integer productionYear;
    public Integer productionMonth;
    public Integer productionWeek;
    public String firstBootDate;

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public String getManufacturer() {
        return this.manufacturer;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public int getRatedCapacity() {
        return this.ratedCapacity;
    }

    public int getFullCapacityDesign() {
        return this.fullCapacityDesign;
    }

    public int getProductionYear() {
        return this.productionYear;
    }

    public int getProductionMonth() {
        return this.productionMonth;
    }

    public int getProductionWeek() {
        return this.productionWeek;
    }

    public String getFirstBootDate() {
        return this.firstBootDate;
    }
}
