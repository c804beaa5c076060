package com.tellato.xmedia.elements;

public class ReturnMessageElement {
    public int resultCode;
    public String description;
}
