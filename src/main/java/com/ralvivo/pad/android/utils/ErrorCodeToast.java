/*
 * Turns a numeric server result code into a localized string resource and shows it as a long toast
 * through ToastHelper. One switch picks the resource id. Codes without a case return early and
 * show nothing, while every matched code, including 0 for success, produces a toast. The switch
 * dispatches by value, so the order of the cases has no effect on the lookup.
 */
package com.ralvivo.pad.android.utils;

import android.content.Context;

import com.ralvivo.pad.android.R;

public class ErrorCodeToast {
    /**
     * context is dereferenced by getString before ToastHelper runs its own null check, so callers
     * must pass a non-null context here.
     */
    public static void showErrorCode(Context context, int errorCode){
        // This is assigned only inside the cases. Each case breaks after setting it and default
        // returns, so it is definitely assigned at the toast call.
        int messageId;
        switch (errorCode) {
            // -1, 0 and 1 are the generic outcomes, mapped to FAIL, SUCCESS and ILLEGAL_PARAMETER.
            case -1:
                messageId = R.string.FAIL;
                break;
            case 0:
                messageId = R.string.SUCCESS;
                break;
            case 1:
                messageId = R.string.ILLEGAL_PARAMETER;
                break;
            // Codes 1000 to 1010 cover account existence, password, token, login state, device
            // binding and lock, each mapped one to one to a resource of the same meaning.
            case 1000:
                messageId = R.string.USER_IS_EXISTS;
                break;
            case 1001:
                messageId = R.string.USER_NOT_EXISTS;
                break;
            case 1002:
                messageId = R.string.USER_PASSWORD_FAIL;
                break;
            case 1003:
                messageId = R.string.USER_IS_USELESS;
                break;
            case 1004:
                messageId = R.string.USER_REGISTER_FAIL;
                break;
            case 1005:
                messageId = R.string.TOKEN_EXPIRE;
                break;
            case 1006:
                messageId = R.string.TOKEN_USELESS;
                break;
            case 1007:
                messageId = R.string.USER_HAVE_LOGINED;
                break;
            case 1008:
                messageId = R.string.DEVICE_NO_BIND_USER;
                break;
            case 1009:
                messageId = R.string.USER_NOT_LOGIN;
                break;
            case 1010:
                messageId = R.string.USER_IS_LOCK;
                break;
            // Codes 1011 to 1025 cover phone or email already in use, third-party login, PIN and
            // verify-code states, and empty account fields.
            case 1011:
                messageId = R.string.TELPHONE_IS_USED;
                break;
            case 1012:
                messageId = R.string.EMAIL_IS_USED;
                break;
            case 1013:
                messageId = R.string.WECHAT_NO_BIND;
                break;
            case 1014:
                messageId = R.string.UNSUPPORT_LOGIN;
                break;
            case 1015:
                messageId = R.string.OTHER_LOGIN_IDENTIFICATION_FAIL;
                break;
            case 1016:
                messageId = R.string.OTHER_LOGIN_VERIFY_FAIL;
                break;
            case 1017:
                messageId = R.string.EMPTY_PASSWORD;
                break;
            case 1018:
                messageId = R.string.FORMAT_EMAIL_ERROR;
                break;
            case 1019:
                messageId = R.string.FORMAT_PIN_ERROR;
                break;
            case 1020:
                messageId = R.string.PIN_HAVE_SENT;
                break;
            case 1021:
                messageId = R.string.VERIFY_CODE_ERROR;
                break;
            case 1022:
                messageId = R.string.VERIFY_CODE_NO_VERIFY;
                break;
            case 1023:
                messageId = R.string.EMPTY_USER_NAME;
                break;
            case 1024:
                messageId = R.string.EMPTY_USER_PHONE;
                break;
            case 1025:
                messageId = R.string.EMPTY_USER_EMAIL;
                break;
            // Codes 1026 to 1029 map to PARENT_LOCK_CLOSE, EMPTY_PICTURE, USER_IS_ACTIVIE and
            // ILLEAGEL_VISITE, using those resource names as they stand.
            case 1026:
                messageId = R.string.PARENT_LOCK_CLOSE;
                break;
            case 1027:
                messageId = R.string.EMPTY_PICTURE;
                break;
            case 1028:
                messageId = R.string.USER_IS_ACTIVIE;
                break;
            case 1029:
                messageId = R.string.ILLEAGEL_VISITE;
                break;
            // 1053 sits between 1029 and 1030 only in layout. The numeric sequence resumes at
            // 1030.
            case 1053:
                messageId = R.string.ALREADY_A_MEMBER;
                break;
            case 1030:
                messageId = R.string.EMPTY_PALY_URL;
                break;
            case 1031:
                messageId = R.string.VERIFY_CODE_EMAIL_SEND_FAIL;
                break;
            case 1032:
                messageId = R.string.VERIFY_CODE_SMS_SEND_FAIL;
                break;
            case 1033:
                messageId = R.string.EMPTY_USER;
                break;
            case 1034:
                messageId = R.string.PIN_PASSWORD_SEND_FAIL;
                break;
            case 1035:
                messageId = R.string.VERIFY_CODE_EXPIRE;
                break;
            case 1036:
                messageId = R.string.VERIFY_CODE_INVALID;
                break;
            // 1037 uses a numbered resource key instead of a descriptive one, as 1065, 1067 and
            // 1068 do further down.
            case 1037:
                messageId = R.string.service_error_code_1037;
                break;
            case 1038:
                messageId = R.string.VERIFY_CODE_SMS_USE_THE_LASTED;
                break;
            // Codes 1039 to 1042 map to coupon and voucher states.
            case 1039:
                messageId = R.string.COUPON_INVALID;
                break;
            case 1040:
                messageId = R.string.VOUCHER_EXPIRE;
                break;
            case 1041:
                messageId = R.string.VOUCHER_NO_EFFECT;
                break;
            case 1042:
                messageId = R.string.VOUCHER_INVALID;
                break;
            // Codes 1043 to 1050 map to MAC and device-binding states, with resource names kept as
            // DEVIDE.
            case 1043:
                messageId = R.string.EMPTY_MAC;
                break;
            case 1044:
                messageId = R.string.DEVIDE_HAVE_BIND;
                break;
            case 1045:
                messageId = R.string.DEVIDE_NOT_EXIST;
                break;
            case 1046:
                messageId = R.string.DEVIDE_NOT_BIND_PHONE;
                break;
            case 1047:
                messageId = R.string.DEVIDE_NOT_BIND;
                break;
            case 1048:
                messageId = R.string.NEW_DEVIDE_HAVE_EFFECT;
                break;
            case 1049:
                messageId = R.string.NEW_DEVIDE_NOT_EXIST;
                break;
            case 1050:
                messageId = R.string.OLD_DEVIDE_NOT_EXIST;
                break;

            // 1051 and 1054 to 1056 continue the account range. 1052 has no case, so it reaches
            // default and shows nothing.
            case 1051:
                messageId = R.string.AREA_NO_SUPPORT_PLAY;
                break;

            case 1054:
                messageId = R.string.ACCOUNT_PLAY_IN_OTHER_DEVICE;
                break;

            case 1055:
                messageId = R.string.VOUCHER_HAVE_USED;
                break;

            case 1056:
                messageId = R.string.VOUCHER_PRODUCT_NOT_EXIST;
                break;

            // Codes 2000 to 2011 cover purchasing: permission, product state, balance, payment
            // type and orders.
            case 2000:
                messageId = R.string.BUSINESS_AUTO_FAIL;
                break;
            case 2001:
                messageId = R.string.PRODUCT_BUY_NO_PERMISSION;
                break;
            case 2002:
                messageId = R.string.PRODUCT_BUY_FAIL;
                break;
            case 2003:
                messageId = R.string.PRODUCT_NOT_EXIST;
                break;
            case 2004:
                messageId = R.string.PRODUCT_HAVE_BUY;
                break;
            case 2005:
                messageId = R.string.BALANCE_NO_ENOUGHT;
                break;
            case 2006:
                messageId = R.string.PAY_TYPE_NO_SUPPORT;
                break;
            case 2007:
                messageId = R.string.EMPTY_ORDER_ID;
                break;
            case 2008:
                messageId = R.string.ORDER_CREATE_FAIL;
                break;
            case 2009:
                messageId = R.string.ORDER_NO_FOUND;
                break;
            case 2010:
                messageId = R.string.ERROR_OTHER_DEVICE_HAVE_BUY;
                break;
            case 2011:
                messageId = R.string.ERROR_HAVE_BUY;
                break;
            // 3000 is the only code in its block and maps to SERVICE_BUSY.
            case 3000:
                messageId = R.string.SERVICE_BUSY;
                break;
            // Codes 4000 to 4004 cover shop items, INTEGRAL and INVENTORY limits.
            case 4000:
                messageId = R.string.SHOP_NO_EXIST;
                break;
            case 4001:
                messageId = R.string.PRODUCT_UPPER_LIMIT;
                break;
            case 4002:
                messageId = R.string.PRODUCT_INVALID;
                break;
            case 4003:
                messageId = R.string.INTEGRAL_NO_ENOUGHT;
                break;
            case 4004:
                messageId = R.string.INVENTORY_NO_ENOUGHT;
                break;
            // These late account codes come after the 4000 block. 1066 has no case, so it falls to
            // default.
            case 1065:
                messageId = R.string.service_error_code_1065;
                break;
            case 1067:
                messageId = R.string.service_error_code_1067;
                break;
            case 1068:
                messageId = R.string.service_error_code_1068;
                break;
            // Any other value, for example 1057 or 5000, leaves without a toast or a log line.
            default:
                return;
        }
        // The text is resolved now from the context's resources. ToastHelper cancels the toast it
        // showed last, so a burst of error codes replaces messages instead of queueing them.
        ToastHelper.showToast(context.getString(messageId), context);
    }
}
