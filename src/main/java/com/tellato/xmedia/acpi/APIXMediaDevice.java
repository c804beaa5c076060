/*
 * Lists the devices signed in to the current account and removes one of them by its terminal id,
 * each through one XMediaApiUtil.request call.
 */
package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * The devices signed in to the current account.
 */
public class APIXMediaDevice {
    public ReturnDefaultElement getLoginDevices() {
        return XMediaApiUtil.request("device/list");
    }

    /**
     * The terminalId passed here is the one that identifies the device to drop.
     */
    public ReturnDefaultElement removeLoginDevice(String terminalId) {
        return XMediaApiUtil.request("device/remove", "terminalId", terminalId);
    }
}
