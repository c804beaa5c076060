package app.epg;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import com.tellato.xmedia.elements.ElementScheduleInfo;

import java.util.ArrayList;
import java.util.HashMap;

import data.OwnedValue;

/**
 * The live programme guide's shared state, one per activity, so that the live tab, its week tabs
 * and each day's page reach the same one: the day pages and their tabs, each page's programmes,
 * the catch-up programme last picked, and selection, a programme id meant for one page, which
 * that page scrolls to and opens (a null id opens its first programme).
 */
public class EpgViewModel extends ViewModel {
    public WeekTabHelper tabHelper;
    public ArrayList<LiveProgramFragment> fragments;
    public final MutableLiveData<OwnedValue> selection = new MutableLiveData<>();
    private final HashMap<LiveProgramFragment, ArrayList<ElementScheduleInfo>> schedules = new HashMap<>();
    private LiveProgramFragment playingPage;
    private ElementScheduleInfo playing;

    public static EpgViewModel of(Fragment fragment) {
        return getInstance(fragment.requireActivity());
    }

    public static EpgViewModel getInstance(Context activity) {
        return new ViewModelProvider((ViewModelStoreOwner) activity).get(EpgViewModel.class);
    }

    public void onSchedulesLoaded(LiveProgramFragment page, ArrayList<ElementScheduleInfo> list) {
        schedules.put(page, list);
    }

    public void onScheduleSelected(LiveProgramFragment page, ElementScheduleInfo schedule) {
        playingPage = page;
        playing = schedule;
    }

    /**
     * Asked when a catch-up programme has played to its end: true when the next programme (the
     * next day's first after a day's last) can be caught up too, and it is then shown and opened;
     * false when playback goes back to live.
     */
    public boolean playNextCatchUp() {
        ArrayList<ElementScheduleInfo> list = schedules.get(playingPage);
        int next = list == null ? 0 : list.indexOf(playing) + 1;
        if (next == 0 || fragments == null) return false;
        LiveProgramFragment page = playingPage;
        if (next == list.size()) {
            int day = fragments.indexOf(page) + 1;
            if (day <= 0 || day >= fragments.size()) return false;
            page = fragments.get(day);
            list = schedules.get(page);
            next = 0;
        }
        if (list == null || next >= list.size() || !"1".equals(list.get(next).isCatchUp)) return false;
        if (tabHelper != null) tabHelper.selectTab(fragments.indexOf(page));
        selection.setValue(new OwnedValue(page, list.get(next).scheduleId));
        return true;
    }
}
