package com.tellato.xmedia.elements;

/**
 * Reply of the ad API; adDetail is the decrypted body.
 */
public class ReturnADElement {
    public int resultCode;
    public String description;
    public ElementADInfo adDetail;
}
