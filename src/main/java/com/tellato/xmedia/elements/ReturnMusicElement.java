package com.tellato.xmedia.elements;

public class ReturnMusicElement {
    public int resultCode;
    public String description;
}
