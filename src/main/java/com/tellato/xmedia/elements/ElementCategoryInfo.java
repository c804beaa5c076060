package com.tellato.xmedia.elements;

public class ElementCategoryInfo {
    public String categoryId;
    public String categoryName;
    public String style;
}
