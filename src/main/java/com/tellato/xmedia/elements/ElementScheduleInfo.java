package com.tellato.xmedia.elements;

import java.io.Serializable;

public class ElementScheduleInfo implements Serializable {
    public String scheduleId = "";
    public String scheduleName;
    public String description;
    /** yyyy-MM-dd */
    public String date;
    /** HH:mm */
    public String startTime;
    public String endTime;
    public String isCatchUp = "";
    public boolean hasAd;
}
