package com.tellato.xmedia.elements;

public class ElementMaterialsInfo {
    public String materialId;
    public String url = "";
    public String linkUrl;
    public boolean isAllowJump;
}
