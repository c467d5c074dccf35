/*
 * Stand-in for the Datalogic SDK's ScannerProperties: edit reads a scanner's label suffix, store
 * writes it back.
 */
package com.datalogic.decode.configuration;

import com.datalogic.decode.BarcodeManager;

/**
 * Carries only the label suffix; store ignores the save flag and always returns 0, rather than the
 * SDK's result code.
 */
public class ScannerProperties {
    public final Format format = new Format();

    public static ScannerProperties edit(BarcodeManager manager) {
        ScannerProperties properties = new ScannerProperties();
        properties.format.labelSuffix.set(manager.labelSuffix);
        return properties;
    }

    public int store(BarcodeManager manager, boolean save) {
        manager.labelSuffix = this.format.labelSuffix.get();
        return 0;
    }

    public static class Format {
        public final TextProperty labelSuffix = new TextProperty();
    }

    public static class TextProperty {
        private String value;

        public void set(String value) {
            this.value = value;
        }

        public String get() {
            return this.value;
        }
    }
}
