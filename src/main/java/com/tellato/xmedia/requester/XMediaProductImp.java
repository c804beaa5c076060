package com.tellato.xmedia.requester;

import com.tellato.xmedia.elements.ReturnDefaultElement;

/**
 * Redeem-code calls of the main API.
 */
public class XMediaProductImp {

    /** 1069 unknown code, 6009 code already used; billingType "1" when redeeming changes the plan. */
    public ReturnDefaultElement queryRedeemCodeCheckProduct(String redeemCode) {
        return XMediaApiUtil.request("product/redeemCheck", "redeemCode", redeemCode);
    }

    /** With contentId "" a code for a choice of contents lists them instead of redeeming. */
    public ReturnDefaultElement queryRedeemCodeProduct(String redeemCode, String contentId) {
        return XMediaApiUtil.request("product/redeem", "redeemCode", redeemCode, "contentId", contentId);
    }
}
