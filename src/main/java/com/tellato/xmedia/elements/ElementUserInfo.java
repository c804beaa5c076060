package com.tellato.xmedia.elements;

public class ElementUserInfo {
    public String userid;
    public String memberId = "";
    public String username;
    public String nickName;
    public String phone;
    public String email;
    public String sex;
    public String birthday;
    public String vip;
    public Integer isSmsVerified = 0;
    public String parentControlPin;
    public String parentControlUsed = "";
    public String isAd = "";
    public int adDuration;
    public String isTimeShift = "";
    public String payPlan;
}
