package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ElementADInfo {
    public String adId;
    public String scheduleId;
    /** Device sign handed out by the ad server. */
    public String sign;
    public ArrayList<ElementMaterialsInfo> materials;
}
