package com.tellato.xmedia.elements;

public class ElementFilterLabel {
    public String labelId = "";
    public String labelName;
    public String labelType = "";
}
