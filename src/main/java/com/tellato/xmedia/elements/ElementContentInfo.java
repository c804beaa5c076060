package com.tellato.xmedia.elements;

import java.io.Serializable;
import java.util.ArrayList;

public class ElementContentInfo implements Serializable {
    public String contentId;
    public String guid;
    public String assetId;
    public String type = "";
    public String name;
    public String title;
    public String description = "";
    public String director;
    public String actor;
    public String screenwriter = "";
    public String onlineyear;
    public String grade;
    public String rate = "";
    public String star = "";
    public String duration;
    public String poster;
    public String hPosterPad = "";
    public String vPosterPad = "";
    public String logo;
    public String templateModel = "";
    public String episodeTotal = "";
    public String episodeUpdated = "";
    public String productId;
    public boolean isFavorites;
    public boolean isLock;
    public boolean isPreview;
    public String isParentLock = "";
    public String isDownload = "";
    public String offlineDownloadAuth;
    public String isAds = "";
    public String adStart;
    public String adMiddle;
    public String adEnd;
    /** Seconds watched (may carry a fraction) and the episode sort of the last play. */
    public String playProgress = "";
    public String playSort = "";
    public String channelId;
    public String channelName;
    public String scheduleId;
    public ArrayList<ElementScheduleInfo> todayProgram;
    public ArrayList<ElementEpisodeInfo> episodes;
    public ArrayList<VideoInfo> tracks;
    public ArrayList<VideoInfo> captions;
    public ArrayList<TrailerInfo> trailers;
    public ArrayList<ScreenShotInfo> screenShot;

    /** An audio track or a subtitle. */
    public static class VideoInfo implements Serializable {
        public String trackSn;
        public String language;
        public String languageCode;
        public String description;
        public String url;
    }

    public static class TrailerInfo implements Serializable {
        public String assetId;
        public String poster;
    }

    public static class ScreenShotInfo implements Serializable {
        public String url;
    }
}
