package com.tellato.xmedia.acpi;

import com.tellato.xmedia.requester.ADXMediaApiUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets up the ad API client once at start.
 */
public class ADApiManager {

    public static ADApiManager newInstance() {
        return new ADApiManager();
    }

    /** The base URL ends with '/'; the system property ralvivo.ad.url, when set, replaces it. */
    public void initAPI(String baseUrl, String mac, String deviceType, String extra, String appVersion,
                        boolean logEnabled, String token, String languageCode, String buildNumber) {
        Map<String, String> headers = new LinkedHashMap<>();
        XMediaAPIManager.put(headers, "X-mac", mac);
        XMediaAPIManager.put(headers, "X-deviceType", deviceType);
        XMediaAPIManager.put(headers, "X-version", appVersion);
        XMediaAPIManager.put(headers, "X-token", token);
        XMediaAPIManager.put(headers, "X-languageCode", languageCode);
        XMediaAPIManager.put(headers, "X-buildNumber", buildNumber);
        ADXMediaApiUtil.init(baseUrl, headers, logEnabled);
    }
}
