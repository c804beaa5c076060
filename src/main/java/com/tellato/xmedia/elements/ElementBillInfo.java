package com.tellato.xmedia.elements;

public class ElementBillInfo {
    public double paymentAmount;
    public String payUrl = "";
}
