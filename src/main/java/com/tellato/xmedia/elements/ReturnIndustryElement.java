package com.tellato.xmedia.elements;

public class ReturnIndustryElement {
    public int resultCode;
    public String description;
}
