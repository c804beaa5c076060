package com.tellato.xmedia.elements;

public class ReturnPictureElement {
    public int resultCode;
    public String description;
}
