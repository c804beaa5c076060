package com.tellato.xmedia.elements;

public class ReturnATVElement {
    public int resultCode;
    public String description;
}
