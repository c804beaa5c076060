package com.tellato.xmedia.elements;

import java.util.ArrayList;

/**
 * The whole reply of a main API call: result code plus whichever payload the call returns.
 */
public class ReturnDefaultElement {
    public int resultCode;
    public String description;
    public String token;
    public String accessToken;
    public ElementUserInfo userInfo;
    public ElementConfigInfo sysInfo;
    public ElementStartAnnimationInfo animation;
    public ArrayList<ElementMenuInfo> menus;
    public ArrayList<ElementSpecialInfo> specials;
    public ArrayList<ElementCategoryInfo> categorys;
    public ArrayList<ElementChannelInfo> channels;
    public ElementChannelInfo channel;
    public ArrayList<ElementScheduleInfo> schedules;
    public ElementContentInfo contentInfo;
    public ArrayList<ElementContentInfo> contents;
    public ArrayList<ElementFilterGroup> groups;
    public int pageCount;
    public ArrayList<ElementPlayInfo> playUrlList;
    public String playCode;
    public String drmCode = "";
    public String drmAuthUrl;
    public String drmToken;
    public ArrayList<ElementProductInfo> products;
    public ArrayList<ElementProductInfo.ProductFetureInfo> features;
    public boolean isMongolia;
    public ElementBillInfo bill;
    public String orderId;
    public String payUrl;
    public ArrayList<ElementOrderInfo> orders;
    public String memberId = "";
    public String billingType = "";
    public ArrayList<ElementDeviceInfo> devices;
}
