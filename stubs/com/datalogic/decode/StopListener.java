/*
 * Stand-in for the Datalogic SDK's StopListener: told when a scan stops.
 */
package com.datalogic.decode;

public interface StopListener {
    void onScanStopped();
}
