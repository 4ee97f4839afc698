/*
 * Chooses a FindThread subclass from a sample rate and a code. Code 0 divides the rate by 3675 and
 * code 3 by 14700; the quotient 3, 6 or 12 selects Decoder14700, Decoder22050 or Decoder3675. Any
 * other code or quotient returns null.
 */
package com.cylalix.audio.driver.core.decode;

import com.cylalix.audio.driver.core.util.Logger;

import java.util.LinkedList;

final class DecodeFactory {

    public static FindThread createDecoder(int sampleRate, int code, LinkedList result, DecodeManager sink) {
        FindThread decoder = null;
        int type;
        switch (code) {
            // Example: code 0 with 44100 gives 12 and Decoder3675, with 22050 gives 6 and
            // Decoder22050; code 3 with 44100 gives 3 and Decoder14700.
            case 0:
                type = sampleRate / 3675;
                break;
            case 3:
                type = sampleRate / 14700;
                break;
            default:
                return decoder;
        }

        // the ratio of sample rate to base rate selects the decoder
        switch (type) {
            case 3:
                Logger.debug("DecodeFactory", "create D14700 thread!");
                decoder = new Decoder14700(result, sink);
                break;
            case 6:
                Logger.debug("DecodeFactory", "create D22050 thread!");
                decoder = new Decoder22050(result, sink);
                break;
            case 12:
                Logger.debug("DecodeFactory", "create D3675 thread!");
                decoder = new Decoder3675(result, sink);
                break;
            default:
                break;
        }
        return decoder;
    }

}
