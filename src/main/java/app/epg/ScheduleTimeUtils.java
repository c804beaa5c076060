/*
 * Helpers for schedules: one fills a number into a URL template, the other tests whether a
 * programme's start time has passed.
 */
package app.epg;

import com.ralvivo.pad.android.utils.DateUtils;
import com.tellato.xmedia.elements.ElementScheduleInfo;

public class ScheduleTimeUtils {
    public static String replaceOffset(String url, int offset){
        // Every occurrence of OFFSET is replaced, e.g. offset -3 gives "-3".
        return url.replace("OFFSET", offset+"");
    }

    private static boolean isPastSchedule(ElementScheduleInfo schedule){
        // startTime is read as HH:mm and joined to today's date, so only the time of day counts:
        // "20:30" is past once now passes 20:30:00.
        String scheduleStartTime = schedule.startTime+":00";
        String now = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        String schedulePastTime = DateUtils.formatNow("yyyy-MM-dd") +" "+ scheduleStartTime;
        long scheduleMillis = DateUtils.parseToMillis(schedulePastTime, "yyyy-MM-dd HH:mm:ss");
        long nowMillis = DateUtils.parseToMillis(now, "yyyy-MM-dd HH:mm:ss");
        if(nowMillis>scheduleMillis)
            return true;//已过期
        else
            return  false;//未过期
    }

    public static boolean isExpired(ElementScheduleInfo schedule){
        return isPastSchedule(schedule);
    }

}
