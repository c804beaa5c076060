package com.tellato.xmedia.elements;

public class ReturnSMSElement {
    public int resultCode;
    public String description;
    /** Unread messages, as text. */
    public String count = "";
}
