package com.tellato.xmedia.elements;

public class ReturnAppUpgradeElement {
    public int resultCode;
    public String description;
}
