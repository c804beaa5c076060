package com.tellato.xmedia.elements;

public class ElementDeviceInfo {
    public String terminalId;
    public String terminalName;
    public String mac = "";
}
