/*
 * Queries live channels page by page, one channel's detail, and a channel's programme guide for a
 * single day. Each call is one XMediaApiUtil.request with the path followed by parameter name and
 * value pairs, and int values are sent as they are.
 */
package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Live channels and their programme guide.
 */
public class APIXMediaLive {
    public ReturnDefaultElement queryAllChannel(int pageIndex, int pageSize, String categoryId) {
        // pageIndex and pageSize go to the server unchanged, and categoryId narrows the list.
        return XMediaApiUtil.request("live/channels", "pageIndex", pageIndex, "pageSize", pageSize, "categoryId", categoryId);
    }

    /** contentId is the channel's scheduleId. */
    public ReturnDefaultElement queryContentDetailInfo(String contentId) {
        return XMediaApiUtil.request("live/detail", "contentId", contentId);
    }

    /** day: 0 today, -1 yesterday, 1 tomorrow. */
    public ReturnDefaultElement queryChannelEpgList(String channelId, String epgType, int day) {
        // epgType is passed through as given, and day is relative to today.
        return XMediaApiUtil.request("live/epg", "channelId", channelId, "epgType", epgType, "day", day);
    }
}
