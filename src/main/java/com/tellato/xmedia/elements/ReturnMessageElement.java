package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ReturnMessageElement {
    public int resultCode;
    public String description;
    /** The account's messages, newest first. */
    public ArrayList<ElementSMSInfo> messages = new ArrayList<>();
}
