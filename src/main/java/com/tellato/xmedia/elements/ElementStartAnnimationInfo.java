package com.tellato.xmedia.elements;

public class ElementStartAnnimationInfo {
    public String url;
    public int duration;
}
