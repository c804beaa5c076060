package com.tellato.xmedia.elements;

import java.io.Serializable;
import java.util.ArrayList;

public class ElementEpisodeInfo implements Serializable {
    public String contentId;
    public String name = "";
    public String poster;
    public boolean isLock;
    public String playProgress;
    /** Seconds of opening titles and the point where end credits start. */
    public int titleDuration;
    public int endDuration;
    public ArrayList<ElementContentInfo.VideoInfo> tracks;
    public ArrayList<ElementContentInfo.VideoInfo> captions;
}
