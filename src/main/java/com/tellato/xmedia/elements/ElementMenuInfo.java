package com.tellato.xmedia.elements;

import java.io.Serializable;
import java.util.ArrayList;

public class ElementMenuInfo {
    public int menuId;
    public String menuName = "";
    public String type = "";
    public int home;
    public String icon;
    public String focusIcon;
    public String categoryId;
    public ArrayList<ElementMenuInfo> childMenus = new ArrayList<>();
    public ArrayList<MenuRecommendInfo> recommend;

    @Override
    public String toString() {
        return "ElementMenuInfo{menuId=" + menuId + ", menuName=" + menuName + ", type=" + type + ", home=" + home + "}";
    }

    public static class MenuRecommendInfo {
        public String title;
        public String style;
        public String type;
        public String url;
        public String categoryId;
        public String isDisplayTitle;
        public ArrayList<MenuRecommendContentInfo> rContent;
    }

    public static class MenuRecommendContentInfo implements Serializable {
        public String title;
        public String poster;
        public String vPoster = "";
        public String type = "";
        /** The content id the item opens. */
        public String url;
        public String isDisplayTitle = "";
        public boolean isLock;
    }
}
