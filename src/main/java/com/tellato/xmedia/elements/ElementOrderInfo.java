package com.tellato.xmedia.elements;

public class ElementOrderInfo {
    public String productName;
    public double price;
    public double fee;
    public String currency;
    public String effectiveTime;
    public String expiredTime;
    public String isPermanent = "";
    public String poster;
    public String icon;
    public ElementContentInfo contentInfo;
}
