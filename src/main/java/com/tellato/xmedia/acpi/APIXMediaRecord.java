/*
 * Lists, adds and removes favourites and play history for a content type, each through one
 * XMediaApiUtil.request that sends the path followed by parameter name and value pairs.
 */
package com.tellato.xmedia.acpi;

import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaApiUtil;

/**
 * Favourites and play history.
 */
public class APIXMediaRecord {
    /** pageSize -1 lists all. */
    public ReturnDefaultElement getFavorites(String type, int page, int pageSize) {
        // page and pageSize are sent as they are, so a pageSize of -1 asks for the whole list.
        return XMediaApiUtil.request("record/favorites", "type", type, "page", page, "pageSize", pageSize);
    }

    /** action 1 adds the comma-separated ids, 0 removes them. */
    public ReturnDefaultElement actionFavorites(String type, String ids, int action) {
        // ids is a comma-separated list, so a single call changes several favourites at once.
        return XMediaApiUtil.request("record/favoriteAction", "type", type, "ids", ids, "action", action);
    }

    public ReturnDefaultElement deleteAllPlayHistory(String type) {
        // This clears every history entry of the given type, unlike historyDelete, which removes
        // only the listed assetIds.
        return XMediaApiUtil.request("record/historyClear", "type", type);
    }

    public ReturnDefaultElement deletePlayHistory(String type, String assetIds) {
        return XMediaApiUtil.request("record/historyDelete", "type", type, "assetIds", assetIds);
    }

    public ReturnDefaultElement addPlayHistory(String type, String contentId, String episodeContentId, String name, String playSort, String playProgress) {
        // playSort and playProgress are the same values that startWithPlayProgress later hands to
        // the details screen for resuming.
        return XMediaApiUtil.request("record/historyAdd", "type", type, "contentId", contentId, "episodeContentId", episodeContentId, "name", name, "playSort", playSort, "playProgress", playProgress);
    }

    public ReturnDefaultElement getPlayHistorys(String type, int page, int pageSize) {
        // Paging works as in getFavorites.
        return XMediaApiUtil.request("record/history", "type", type, "page", page, "pageSize", pageSize);
    }
}
