package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnADElement;
import com.tellato.xmedia.requester.ADXMediaApiUtil;

/**
 * Calls of the ad API.
 */
public class ADApi {

    /** The ad placed at adsense; null when the request failed, adDetail null when none is placed. */
    public ReturnADElement queryAdsByAdsense(String adsense) {
        return ADXMediaApiUtil.request("ad/queryAdsByAdsense", "adsense", adsense);
    }

    /** Reports an ad shown (status "ok") or failed, with the content it played around; null when the request failed. */
    public ReturnADElement reportAdResult(String adId, String materialId, String scheduleId, String position, String status,
                                          String assetId, String sort, String type, String name) {
        return ADXMediaApiUtil.request("ad/report", "adId", adId, "materialId", materialId, "scheduleId", scheduleId,
                "position", position, "status", status, "assetId", assetId, "sort", sort, "type", type, "name", name);
    }
}
