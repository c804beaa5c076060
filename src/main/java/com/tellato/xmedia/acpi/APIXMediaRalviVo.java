/*
 * Reads the account's currently effective plans, the plans on offer and the bill, each through a
 * single XMediaApiUtil.request on a ralvivo path.
 */
package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * The account's plans and bill.
 */
public class APIXMediaRalviVo {
    public ReturnDefaultElement getCurrentEffectiveProducstList(String productType) {
        // productType picks which kind of effective plan is listed.
        return XMediaApiUtil.request("ralvivo/effectiveProducts", "productType", productType);
    }

    public ReturnDefaultElement queryProducts() {
        return XMediaApiUtil.request("ralvivo/products");
    }

    public ReturnDefaultElement getBillInfo() {
        return XMediaApiUtil.request("ralvivo/bill");
    }
}
