/*
 * Caches programme schedules per channel id and finds the programme airing now by comparing the
 * string "date startTime" and "date endTime" against the current time, formatted as text. The
 * comparisons are plain string ordering, so they match time order only when the schedule fields
 * use the same zero-padded layout as the formatted now.
 */
package com.ralvivo.pad.android.utils;

import android.annotation.SuppressLint;

import com.tellato.xmedia.elements.ElementScheduleInfo;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class EpgManager {
    private static EpgManager instance;
    /**
     * This map is public and shared, and each list is stored as given, not copied.
     */
    public HashMap<String , ArrayList<ElementScheduleInfo>> epgs = new HashMap<>();

    private EpgManager(){

    }

    public static EpgManager getInstance(){
        if(instance == null){
            instance = new EpgManager();
        }
        return instance;
    }

    /**
     * Any list already stored under the same id is replaced.
     */
    public void addEpgs(String id,ArrayList<ElementScheduleInfo> list){
        Logger.logDebug("vivi", "addEpgs=>" + id);
        if (epgs.containsKey(id)) {
            epgs.remove(id);
        }
        epgs.put(id, list);
    }

    /**
     * Returns the first entry, in list order, that matches one of three cases, or null when the id
     * is unknown or nothing matches. Seconds precision is used.
     */
    public ElementScheduleInfo getCurrentSchedule(String id) {
        String now = DateUtils.formatNow("yyyy-MM-dd HH:mm:ss");
        if (epgs.containsKey(id)) {
            ArrayList<ElementScheduleInfo> list = epgs.get(id);
            for (int i = 0; i < list.size(); i++) {
                ElementScheduleInfo info = list.get(i);
                String start = info.date + " " + info.startTime;
                String end = info.date + " " + info.endTime;
                if (start.compareTo(now) <= 0 && end.compareTo(now) >= 0) {
                    return info;
                } else if (start.compareTo(now) <= 0 && start.compareTo(end) >= 0 && i == list.size() - 1) {
                    return info;
                } else if (start.compareTo(now) >= 0 && end.compareTo(now) >= 0 && i == 0) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * This uses the same three cases at minute precision, but the loop does not stop, so the last
     * matching index wins. It returns -1 when nothing matches.
     */
    public int getCurrentScheduleIndex(String id) {
        String now = DateUtils.formatNow("yyyy-MM-dd HH:mm");
        int index = -1;
        if (epgs.containsKey(id)) {
            ArrayList<ElementScheduleInfo> list = epgs.get(id);
            for (int i = 0; i < list.size(); i++) {
                ElementScheduleInfo info = list.get(i);
                String start = info.date + " " + info.startTime;
                String end = info.date + " " + info.endTime;
                if (start.compareTo(now) <= 0 && end.compareTo(now) >= 0) {
                    index = i;
                } else if (start.compareTo(now) <= 0 && start.compareTo(end) >= 0 && i == list.size()-1) {
                    index = i;
                } else if (start.compareTo(now) >= 0 && end.compareTo(now) >= 0 && i == 0) {
                    index = i;
                }
            }
        }
        return index;
    }
}
