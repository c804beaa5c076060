/*
 * Serializable data for one recommendation block: its title, category, type, style, URL,
 * title-display flag and the list of content items that VodRecommendBase takes as recommendList.
 */
package app.vod.detail;

import com.tellato.xmedia.elements.ElementMenuInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class VodRecommendInfo implements Serializable{

    public String title;
    public String categoryId;
    public String type;
    public String style;
    public String url;
    public String displayTitle;
    public ArrayList<ElementMenuInfo.MenuRecommendContentInfo> contents;

    @Override
    public String toString() {
        // Labels use prefixed names such as mTitle rather than the field names, and the contents
        // list prints through its own toString.
        return "VodRecommendInfo{" +
                "mTitle='" + title + '\'' +
                ", mCategoryId='" + categoryId + '\'' +
                ", mType='" + type + '\'' +
                ", mStyle='" + style + '\'' +
                ", mUrl='" + url + '\'' +
                ", isDisplayTitle='" + displayTitle + '\'' +
                ", mRecommendInfoList=" + contents +
                '}';
    }
}
