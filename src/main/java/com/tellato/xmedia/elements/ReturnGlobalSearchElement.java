package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ReturnGlobalSearchElement {
    public int resultCode;
    public String description;
    /** The contents matching the keyword, one page. */
    public ArrayList<ElementContentInfo> contents = new ArrayList<>();
    public int pageCount;
}
