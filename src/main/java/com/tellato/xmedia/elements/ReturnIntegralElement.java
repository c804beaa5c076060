package com.tellato.xmedia.elements;

public class ReturnIntegralElement {
    public int resultCode;
    public String description;
}
