package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ElementUserInfo;
import com.tellato.xmedia.requester.XMediaApiUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets up the main API client once at start: base URL, device values and the stored tokens.
 */
public class XMediaAPIManager {

    /** Told when the client has refreshed the tokens after the access token ran out. */
    public interface OnTokenRefreshListener {
        void onToken(String token, ElementUserInfo userInfo);
    }

    public static XMediaAPIManager newInstance() {
        return new XMediaAPIManager();
    }

    /**
     * The base URL ends with '/'; the system property ralvivo.api.url, when set, replaces it.
     * extra1 and extra2 are kept by the caller's convention and not sent.
     */
    public void initAPI(String baseUrl, String deviceId, String deviceType, String extra1, String appVersion,
                        String buildNumber, String systemBuild, String vendor, String firmwareVersion, String extra2,
                        boolean logEnabled, String token, String languageCode, String deviceModel, String accessToken,
                        String supportH265) {
        Map<String, String> headers = new LinkedHashMap<>();
        put(headers, "X-deviceId", deviceId);
        put(headers, "X-deviceType", deviceType);
        put(headers, "X-version", appVersion);
        put(headers, "X-buildNumber", buildNumber);
        put(headers, "X-systemBuild", systemBuild);
        put(headers, "X-vendor", vendor);
        put(headers, "X-firmwareVersion", firmwareVersion);
        put(headers, "X-languageCode", languageCode);
        put(headers, "X-deviceModel", deviceModel);
        put(headers, "X-supportH265", supportH265);
        XMediaApiUtil.init(baseUrl, headers, token, accessToken, logEnabled);
    }

    public void setTokenListener(OnTokenRefreshListener listener) {
        XMediaApiUtil.setTokenListener(listener);
    }

    static void put(Map<String, String> headers, String name, String value) {
        if (value != null) {
            headers.put(name, value);
        }
    }
}
