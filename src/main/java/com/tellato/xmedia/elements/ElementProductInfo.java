package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ElementProductInfo {
    public String productId;
    public String productName;
    /** "base" or "consume". */
    public String productType = "";
    public String purchaseType = "";
    public double price;
    public String currency;
    public String cycle;
    public String cycleUnit = "";
    public String grade = "";
    public String poster;
    public String isBuy = "";
    public String isPermanent = "";
    public String expiredTime;
    public String paymentMethod = "";
    public ArrayList<PayGatewaysInfo> payGateways = new ArrayList<>();
    public ArrayList<ProductFetureInfo> features = new ArrayList<>();

    public static class PayGatewaysInfo {
        public String gatewayCode = "";
        public String externalCode;
    }

    public static class ProductFetureInfo {
        public String featureId = "";
        public String featureName;
        public String featureType = "";
        public String featureValue = "";
    }
}
