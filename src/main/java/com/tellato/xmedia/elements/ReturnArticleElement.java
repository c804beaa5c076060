package com.tellato.xmedia.elements;

public class ReturnArticleElement {
    public int resultCode;
    public String description;
}
