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
}
