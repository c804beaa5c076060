package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Start-up, configuration and heartbeat calls of the main API.
 */
public class APIXMediaBase {
    /** 1063 when another device has taken over this account's playback. */
    public ReturnDefaultElement postHeartBeat() {
        return XMediaApiUtil.request("base/heartBeat");
    }

    public ReturnDefaultElement queryStartAnnimation() {
        return XMediaApiUtil.request("base/startAnimation");
    }

    public ReturnDefaultElement queryConfig() {
        return XMediaApiUtil.request("base/config");
    }
}
