/*
 * Stand-in for the Datalogic SDK's BarcodeManager, the device's scan engine. What the device is
 * shown is set by whoever drives it: whether it has a scan engine, and the label presented to it.
 * pressTrigger tells the start listeners, then reads the presented label (once) with the stored
 * label suffix appended; releaseTrigger tells the stop listeners.
 */
package com.datalogic.decode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeManager {
    /** Whether the device has a scan engine. */
    public static boolean scanEngine = true;
    /** The label in front of the scanner, or null. */
    public static DecodeResult presented;

    public String labelSuffix = "\n";
    private final List<ReadListener> readListeners = new ArrayList<>();
    private final List<StartListener> startListeners = new ArrayList<>();
    private final List<StopListener> stopListeners = new ArrayList<>();

    public boolean isInitialized() {
        return scanEngine;
    }

    public void pressTrigger() {
        for (StartListener listener : new ArrayList<>(this.startListeners)) {
            listener.onScanStarted();
        }
        DecodeResult label = presented;
        presented = null;
        if (label != null && scanEngine) {
            DecodeResult read = new DecodeResult(label.getBarcodeID(), label.getText() + this.labelSuffix);
            for (ReadListener listener : new ArrayList<>(this.readListeners)) {
                listener.onRead(read);
            }
        }
    }

    public void releaseTrigger() {
        for (StopListener listener : new ArrayList<>(this.stopListeners)) {
            listener.onScanStopped();
        }
    }

    public void addReadListener(ReadListener listener) {
        this.readListeners.add(listener);
    }

    public void removeReadListener(ReadListener listener) {
        this.readListeners.remove(listener);
    }

    public void addStartListener(StartListener listener) {
        this.startListeners.add(listener);
    }

    public void removeStartListener(StartListener listener) {
        this.startListeners.remove(listener);
    }

    public void addStopListener(StopListener listener) {
        this.stopListeners.add(listener);
    }

    public void removeStopListener(StopListener listener) {
        this.stopListeners.remove(listener);
    }
}
