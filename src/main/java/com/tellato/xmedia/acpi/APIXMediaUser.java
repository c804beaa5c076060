package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.parser.XMediaJsonParser;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Accounts: sign-up, sign-in, verification codes, password, profile and PIN.
 */
public class APIXMediaUser {
    /**
     * loginType "" signs in with the password, "facebook" or "google" with thirdPartyToken; 1001
     * when the account is unknown, 1002 for a wrong password, 1064 when a new device must first
     * check a code sent with purpose 3.
     */
    public ReturnDefaultElement login(String account, String password, boolean flag, String loginType, String extra, String thirdPartyToken) {
        byte[] data = XMediaApiUtil.send("user/login", "account", account, "password", password, "flag", flag,
                "loginType", loginType, "extra", extra, "thirdPartyToken", thirdPartyToken);
        boolean isThird = loginType != null && !loginType.isEmpty();
        return XMediaApiUtil.orFailure(data == null ? null : new XMediaJsonParser().parseLoginRel(data, isThird));
    }

    /** registerType "" needs a checked verification code; "facebook" and "google" do not. */
    public ReturnDefaultElement register(String account, String password, String extra1, String extra2, String displayName, String avatarUrl, String phone, String email, String extra3, String registerType) {
        return XMediaApiUtil.request("user/register", "account", account, "password", password, "extra1", extra1, "extra2", extra2, "displayName", displayName, "avatarUrl", avatarUrl, "phone", phone, "email", email, "extra3", extra3, "registerType", registerType);
    }

    /** The push token of this device, so the account's messages reach it. */
    public ReturnDefaultElement updatePushToken(String token) {
        return XMediaApiUtil.request("user/pushToken", "token", token);
    }

    /** The tokens of the ended session are dropped once the server has ended it. */
    public ReturnDefaultElement logout() {
        ReturnDefaultElement element = XMediaApiUtil.request("user/logout");
        if (element.resultCode == 0) {
            XMediaApiUtil.setUserToken("");
            XMediaApiUtil.setAccessToken("");
        }
        return element;
    }

    /** 1021 wrong code, 1035 expired, 1036 none sent. */
    public ReturnDefaultElement checkPhoneOrEmailCode(String phoneOrEmail, String code) {
        return XMediaApiUtil.request("user/checkCode", "phoneOrEmail", phoneOrEmail, "code", code);
    }

    /** purpose 0 sign-up or binding (1000 when taken), 1 reset, 3 sign-in (1001 when unknown). */
    public ReturnDefaultElement getPhoneOrEmailCode(String phoneOrEmail, String extra, int purpose) {
        return XMediaApiUtil.request("user/getCode", "phoneOrEmail", phoneOrEmail, "extra", extra, "purpose", purpose);
    }

    public ReturnDefaultElement updatePhoneOrEmail(String phone, String email) {
        return XMediaApiUtil.request("user/updatePhoneOrEmail", "phone", phone, "email", email);
    }

    public ReturnDefaultElement updatePswByPhoneOrEmail(String account, String newPassword, String oldPassword, String verifyMode) {
        return XMediaApiUtil.request("user/updatePassword", "account", account, "newPassword", newPassword, "oldPassword", oldPassword, "verifyMode", verifyMode);
    }

    /** Empty values and sex -1 leave a field as it is; parentControlUsed "1" turns the account's parental lock on, "0" off. */
    public ReturnDefaultElement update(String phone, String email, String extra1, int sex, String birthday, String parentControlUsed, String nickName, String pin) {
        return XMediaApiUtil.request("user/update", "phone", phone, "email", email, "extra1", extra1, "sex", sex, "birthday", birthday, "parentControlUsed", parentControlUsed, "nickName", nickName, "pin", pin);
    }

    public ReturnDefaultElement getPinCode(String type) {
        return XMediaApiUtil.request("user/getPin", "type", type);
    }
}
