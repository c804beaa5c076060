package com.tellato.xmedia.elements;

public class ReturnWeMediaElement {
    public int resultCode;
    public String description;
    public String token;
}
