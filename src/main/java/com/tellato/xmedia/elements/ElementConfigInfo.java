package com.tellato.xmedia.elements;

public class ElementConfigInfo {
    public String logo;
    public int pLiveDuration;
    public int pVodDuration;
    public int playerLimitDuration;
    public String termsUrl;
    public String privacyUrl;
}
