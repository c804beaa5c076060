package com.tellato.xmedia.elements;

public class ReturnGlobalSearchElement {
    public int resultCode;
    public String description;
}
