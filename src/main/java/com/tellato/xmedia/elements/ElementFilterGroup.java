package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ElementFilterGroup {
    public String groupName;
    public String groupType;
    public ArrayList<ElementFilterLabel> children;
}
