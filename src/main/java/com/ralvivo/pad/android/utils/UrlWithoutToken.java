/*
 * A Glide URL whose cache key drops the token query parameter. The same image fetched with
 * different tokens then shares one cache entry, while loading still uses the full URL.
 */
package com.ralvivo.pad.android.utils;

public class UrlWithoutToken extends com.bumptech.glide.load.model.GlideUrl {
    private String url;

    public UrlWithoutToken(String url) {
        super(url);
        this.url = url;
    }

    @Override
    public String getCacheKey() {
        return url.replace(extractToken(), "");
    }

    /**
     * Example: for "a.jpg?token=x&w=1", the text from after '?' through '&' is "token=x&", giving
     * the key "a.jpg?w=1". When the token is last, as in "a.jpg?w=1&token=x", the substring from
     * '&' onward is removed entirely.
     */
    private String extractToken() {
        String tokenStart = url.indexOf("?token=") >= 0 ? "?token=" : "&token=";
        int start = url.indexOf(tokenStart);
        String rtn = "";
        if (start != -1) {
            int end = url.indexOf("&", start + 1);
            if (end != -1) {
                rtn = url.substring(start + 1, end + 1);
            } else {
                //the last query
                rtn = url.substring(start);
            }
        }
        return rtn;
    }
}
