package com.tellato.xmedia.requester;

import com.tellato.xmedia.elements.ReturnADElement;
import com.tellato.xmedia.parser.ADXMediaJsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Request;

/**
 * Holds what the ad initAPI set up and the device sign the ad server hands out, and sends the ad
 * API's requests the way XMediaApiUtil sends the main API's.
 */
public class ADXMediaApiUtil {

    private static final String TAG = "ADXMediaApiUtil";

    private static String baseUrl = "";
    private static final Map<String, String> deviceHeaders = new LinkedHashMap<>();
    private static volatile String deviceSign = "";

    public static synchronized void init(String url, Map<String, String> headers, boolean log) {
        baseUrl = url;
        deviceHeaders.clear();
        deviceHeaders.putAll(headers);
        ADAPILogUtil.enabled = log;
    }

    public static void setDeviceSign(String sign) {
        deviceSign = sign == null ? "" : sign;
    }

    /** The URL given to the ad initAPI, unless the system property ralvivo.ad.url points elsewhere. */
    private static synchronized String baseUrl() {
        return System.getProperty("ralvivo.ad.url", baseUrl);
    }

    /** Sends one request; the parsed reply, or null when the transport or the parse fails. */
    public static ReturnADElement request(String path, Object... params) {
        Request.Builder builder = XMediaApiUtil.newRequest(baseUrl() + path, params, deviceHeaders, ADXMediaApiUtil.class);
        if (builder == null) {
            return null;
        }
        builder.header("X-sign", deviceSign);
        byte[] data = XMediaApiUtil.execute(builder.build(), TAG);
        return data == null ? null : new ADXMediaJsonParser().parseADReturn(data);
    }
}
