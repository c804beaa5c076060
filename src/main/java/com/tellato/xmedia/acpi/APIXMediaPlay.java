package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Play authorisation and play-time records.
 */
public class APIXMediaPlay {
    /** contentType "vod" or "live"; mode "", "preview" or "catchup". */
    public ReturnDefaultElement playAuth(String contentId, String contentType, String mode) {
        return XMediaApiUtil.request("play/auth", "contentId", contentId, "contentType", contentType, "mode", mode);
    }

    /** releaseFlag "1" ends the play and frees the account's play slot. */
    public ReturnDefaultElement playDurationRecord(String contentId, String contentType, String playCode, String playSeconds, String releaseFlag) {
        return XMediaApiUtil.request("play/record", "contentId", contentId, "contentType", contentType, "playCode", playCode, "playSeconds", playSeconds, "releaseFlag", releaseFlag);
    }
}
