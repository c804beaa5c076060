package com.tellato.xmedia.requester;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log of the ad API client. Output is on while the flag given to the ad initAPI is set.
 */
public class ADAPILogUtil {

    private static final Logger LOGGER = Logger.getLogger("XMediaADAPI");

    static boolean enabled;

    public static void d(String tag, String msg) {
        if (enabled) {
            LOGGER.log(Level.FINE, tag + ": " + msg);
        }
    }
}
