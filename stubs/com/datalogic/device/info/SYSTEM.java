/*
 * Stand-in for the Datalogic SDK's SYSTEM: the device's serial number, set by whoever drives the
 * device.
 */
package com.datalogic.device.info;

public class SYSTEM {
    public static String SERIAL_NUMBER = null;
}
