package com.tellato.xmedia.elements;

public class ElementPlayInfo {
    public String playUrl = "";
    public String qualityName = "";
    public String qualityCode = "";
    public boolean isDefault;
    public String signCode;
    public String vcodec = "";
    public String timeShiftUrl;
}
