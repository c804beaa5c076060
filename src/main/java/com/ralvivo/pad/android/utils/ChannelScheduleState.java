package com.ralvivo.pad.android.utils;

import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementScheduleInfo;

/**
 * Event posted between the live screen, its programme lists and the Me tab. Each sender sets
 * the part it has news of; the rest keeps its default (selectedIndex -1: a new channel).
 */
public class ChannelScheduleState {

    public String channelId;
    /** -1 new channel, 0 pause the programme refresh, 1 resume it. */
    public int selectedIndex = -1;
    public ElementChannelInfo channelInfo;
    public ElementScheduleInfo scheduleInfo;
    public boolean expanded;
    public boolean hidden;
    public boolean isPendingUpdate;
    public boolean isFavorite;

    public ChannelScheduleState() {
    }

    public ChannelScheduleState(String channelId) {
        this.channelId = channelId;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setChannelInfo(ElementChannelInfo channelInfo) {
        this.channelInfo = channelInfo;
    }

    public void setScheduleInfo(ElementScheduleInfo scheduleInfo) {
        this.scheduleInfo = scheduleInfo;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFavorite(boolean favorite) {
        this.isFavorite = favorite;
    }
}
