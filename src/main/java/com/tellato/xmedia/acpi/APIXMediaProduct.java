package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Products, purchases and orders.
 */
public class APIXMediaProduct {
    public ReturnDefaultElement getContentProducstList(String contentId, String contentType) {
        return XMediaApiUtil.request("product/contentProducts", "contentId", contentId, "contentType", contentType);
    }

    /** 2014 when the product is already held. */
    public ReturnDefaultElement purchase(String productId, String contentId, String contentType, String payGatewayCode, String extra) {
        return XMediaApiUtil.request("product/purchase", "productId", productId, "contentId", contentId, "contentType", contentType, "payGatewayCode", payGatewayCode, "extra", extra);
    }

    /** 0 paid, 2020 waiting for payment. */
    public ReturnDefaultElement checkPayResult(String orderId, String payGatewayCode) {
        return XMediaApiUtil.request("product/payResult", "orderId", orderId, "payGatewayCode", payGatewayCode);
    }

    /** Reports a store purchase; the callers fill the three strings with order, product and purchase values in different orders. */
    public ReturnDefaultElement queryPhonepayCallback(String first, String second, String third, int upDownGrade) {
        return XMediaApiUtil.request("product/phonePayCallback", "first", first, "second", second, "third", third, "upDownGrade", upDownGrade);
    }

    /** memberId of the account the comma-separated purchase tokens are bound to, empty when none. */
    public ReturnDefaultElement googlePayCheck(String purchaseTokens) {
        return XMediaApiUtil.request("product/googlePayCheck", "purchaseTokens", purchaseTokens);
    }

    /** Paid orders whose product has one of the comma-separated purchase types. */
    public ReturnDefaultElement queryOrderList(String purchaseTypes, String extra) {
        return XMediaApiUtil.request("product/orders", "purchaseTypes", purchaseTypes, "extra", extra);
    }

    public ReturnDefaultElement getFeatureList() {
        return XMediaApiUtil.request("product/features");
    }
}
