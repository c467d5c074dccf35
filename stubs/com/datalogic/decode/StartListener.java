/*
 * Stand-in for the Datalogic SDK's StartListener: told when a scan starts.
 */
package com.datalogic.decode;

public interface StartListener {
    void onScanStarted();
}
