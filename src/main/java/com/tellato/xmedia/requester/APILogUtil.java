package com.tellato.xmedia.requester;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug log of the main API client. Output is on while the flag given to initAPI is set.
 */
public class APILogUtil {

    private static final Logger LOGGER = Logger.getLogger("XMediaAPI");

    static boolean enabled;

    public static void d(String tag, String msg) {
        if (enabled) {
            LOGGER.log(Level.FINE, tag + ": " + msg);
        }
    }
}
