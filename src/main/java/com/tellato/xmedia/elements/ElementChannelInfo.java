package com.tellato.xmedia.elements;

import java.util.ArrayList;

public class ElementChannelInfo {
    public String channelId = "";
    public String channelName;
    /** The channel's content id, used for play authorisation and favourites. */
    public String scheduleId;
    public String logo;
    public boolean isFavorites;
    public boolean isLock;
    public String isParentLock = "";
    public String isTimeShift = "";
    /** Hours of the time-shift window. */
    public String timeShift = "0";
    public ArrayList<ElementScheduleInfo> todayProgram;
    public ArrayList<ElementContentInfo.VideoInfo> tracks;
}
