package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.elements.ReturnGlobalSearchElement;
import com.tellato.xmedia.parser.XMediaJsonParser;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Menus, categories and video-on-demand contents.
 */
public class APIXMediaVod {
    /** menuId 0 gives the top menus, another id that menu's children. */
    public ReturnDefaultElement queryMenuList(int menuId, String languageCode, String extra, boolean withChildren) {
        return XMediaApiUtil.request("vod/menus", "menuId", menuId, "languageCode", languageCode, "extra", extra, "withChildren", withChildren);
    }

    public ReturnDefaultElement queryMenuRecommends(int menuId) {
        return XMediaApiUtil.request("vod/menuRecommends", "menuId", menuId);
    }

    public ReturnDefaultElement queryCategoryListByID(String type, String categoryId) {
        return XMediaApiUtil.request("vod/categories", "type", type, "categoryId", categoryId);
    }

    public ReturnDefaultElement queryContentDetailInfo(String contentId) {
        return XMediaApiUtil.request("vod/detail", "contentId", contentId);
    }

    public ReturnDefaultElement querySimilarContentList(String contentId, int pageSize, int pageIndex) {
        return XMediaApiUtil.request("vod/similar", "contentId", contentId, "pageSize", pageSize, "pageIndex", pageIndex);
    }

    public ReturnDefaultElement rate(String rating, String contentId, String type) {
        return XMediaApiUtil.request("vod/rate", "rating", rating, "contentId", contentId, "type", type);
    }

    public ReturnDefaultElement getFilterGroup() {
        return XMediaApiUtil.request("vod/filterGroups");
    }

    /** labelIds: comma-separated filter labels a content must all carry. */
    public ReturnDefaultElement getFilterContents(String categoryId, String labelIds, int pageIndex, int pageSize) {
        return XMediaApiUtil.request("vod/filterContents", "categoryId", categoryId, "labelIds", labelIds, "pageIndex", pageIndex, "pageSize", pageSize);
    }

    /** Contents whose name, actors or director hold the keyword; resultCode -1 when the request failed. */
    public ReturnGlobalSearchElement globalSearch(String keyword, int pageIndex, int pageSize) {
        byte[] data = XMediaApiUtil.sendRenewing("vod/search", "keyword", keyword, "pageIndex", pageIndex, "pageSize", pageSize);
        ReturnGlobalSearchElement element = data == null ? null : new XMediaJsonParser().parseGlobalSearchReturn(data);
        if (element == null) {
            element = new ReturnGlobalSearchElement();
            element.resultCode = -1;
        }
        return element;
    }
}
