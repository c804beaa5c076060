package com.tellato.xmedia.elements;

public class ReturnShopElement {
    public int resultCode;
    public String description;
}
