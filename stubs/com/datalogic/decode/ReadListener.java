/*
 * Stand-in for the Datalogic SDK's ReadListener: told when a label is read.
 */
package com.datalogic.decode;

public interface ReadListener {
    void onRead(DecodeResult decodeResult);
}
