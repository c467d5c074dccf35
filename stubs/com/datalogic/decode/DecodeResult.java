/*
 * Stand-in for the Datalogic SDK's DecodeResult: a label's symbology and text.
 */
package com.datalogic.decode;

public class DecodeResult {
    private final String barcodeID;
    private final String text;

    public DecodeResult(String barcodeID, String text) {
        this.barcodeID = barcodeID;
        this.text = text;
    }

    public String getBarcodeID() {
        return this.barcodeID;
    }

    public String getText() {
        return this.text;
    }
}
