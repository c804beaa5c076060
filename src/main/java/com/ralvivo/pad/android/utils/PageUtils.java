/*
 * Decides whether another page follows the given page index, from an item count and a page size.
 */
package com.ralvivo.pad.android.utils;

public class PageUtils {
    /**
     * 是否还有更多页
     */
    public static boolean hasMorePages(int currentSize, int pageSize, int currentPage) {
        if (currentSize < 1) {
            return false;
        }
        // The page count rounds up: 25 items at 10 per page give 3 pages, so page 1 returns true
        // and page 2 returns false.
        int pageCount = currentSize / pageSize + (currentSize % pageSize != 0 ? 1 : 0);
        return currentPage < pageCount -1;
    }
}
