/*
 * Shows one day's programme schedule for a channel in a RecyclerView and keeps it current.
 * onActivityCreated builds the views, wires the listeners and starts LoadEpgTask, whose result
 * fills scheduleList and then lets EpgViewModel hand over any pending selection.
 * ChannelScheduleState events on the EventBus switch the channel, supply channel info or toggle
 * auto-refresh, and the adapter's clicks post such events back. On today's page (menuId 0)
 * refreshHandler runs a 60 s refresh that highlights the current programme and scrolls to it, and
 * the scroll listener finishes scrolls that overshoot the visible rows.
 */
package app.epg;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ChannelProgramAdapter;
import app.ui.menu.LiveFragment;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.ChannelScheduleState;
import com.ralvivo.pad.android.utils.EpgManager;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.acpi.APIXMediaLive;
import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementScheduleInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;

import data.OwnedValue;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class LiveProgramFragment extends Fragment implements View.OnClickListener{
    /**
     * Day offset of this page, from -4 to 2 as WeekTabHelper assigns it. Only page 0, today,
     * refreshes, caches in EpgManager and scrolls to the current programme.
     */
    private int menuId;
    private String channelId;
    private View rootView;
    private ChannelProgramAdapter adapter;
    /**
     * This is the same list object the adapter holds and every updateData call receives, so it is
     * cleared and refilled in place, never replaced.
     */
    private ArrayList<ElementScheduleInfo> scheduleList = new ArrayList<>();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Position to scroll to. The handler's scroll message and the idle scroll listener both read
     * it.
     */
    private int scrollTarget = 0;
    /**
     * Set when the target lay below the visible rows, so the next idle scroll state aligns it.
     */
    private boolean pendingScroll;
    private boolean autoRefresh = true;

    private EpgViewModel controller;
    private ElementChannelInfo channelInfo;

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 16:
                    scrollToPosition(recyclerView, scrollTarget);
                    break;
                case 0x10011:
                    // Returning without posting again ends the refresh chain until Event() or onResume()
                    // starts it.
                    if (!autoRefresh) return;
                    refreshList();
                    // Any queued refresh is dropped first, so only one 60 s chain survives even
                    // when setUserVisibleHint and onResume have both posted one.
                    refreshHandler.removeMessages(0x10011);
                    refreshHandler.sendEmptyMessageDelayed(0x10011, 60*1000);
                    break;
                default: break;
            }
        }
    };

    public static LiveProgramFragment newInstance(int menuId, String channelId) {
        LiveProgramFragment fragment = new LiveProgramFragment();
        Bundle args = new Bundle();
        args.putInt("menu_id", menuId);
        args.putString("channel_id", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Redraws from scheduleList without fetching. On today's page EpgManager returns the current
     * programme's index. If that index is found (say 7), it becomes scrollTarget, the adapter
     * marks row 7, and message 16 scrolls there 100 ms later, after layout. Otherwise, and on
     * other days, -1 marks no row. The last argument is true only when channelInfo reports
     * time-shift "yes".
     */
    private void refreshList() {
        if (scheduleList == null || scheduleList.isEmpty())
            return;

        if (menuId == 0) {
            int index = EpgManager.getInstance().getCurrentScheduleIndex(channelId);
            Logger.logDebug("LiveProgramFragment", "refreshEpg==>"+index);
            boolean isTimeShift = false;
            if (index != -1) {
                isTimeShift = true;
                scrollTarget = index;
            }
            if (isTimeShift) {
                adapter.updateData(this.getActivity(), scheduleList, scrollTarget,
                        channelInfo != null && channelInfo.isTimeShift.equals("yes"));
                refreshHandler.sendEmptyMessageDelayed(16,100);
            } else {
                adapter.updateData(this.getActivity(), scheduleList, -1, channelInfo == null ? false :
                        channelInfo.isTimeShift.equals("yes"));
            }
        } else {
            adapter.updateData(this.getActivity(), scheduleList, -1, channelInfo == null ? false :
                    channelInfo.isTimeShift.equals("yes"));
        }
    }

    /**
     * Registers before the first load, so channel events posted meanwhile still arrive. The check
     * stops a second registration.
     */
    private void loadSchedules() {
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        new LoadEpgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadEpgTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        /** The channel asked for; an answer that comes after another channel was chosen is dropped. */
        private final String channel = channelId;

        @Override
        protected ReturnDefaultElement doInBackground(String... params) {
            return new APIXMediaLive().queryChannelEpgList(channel, "0", menuId);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // Quits when there is no result, when the answer is for a channel other than the
            // current one, or when ErrorDialogHandler reports it handled the result code.
            if (result == null || !TextUtils.equals(channel, channelId)
                    || ErrorDialogHandler.handleErrorCode(getActivity(), result.resultCode))
                return;

            // An empty schedule still clears the list, so the previous channel's programmes don't
            // stay on screen.
            if (result.schedules == null || result.schedules.isEmpty()) {
                scheduleList.clear();
                adapter.updateData(getActivity(), scheduleList, -1,
                        channelInfo == null ? false : channelInfo.isTimeShift.equals("yes"));
                return;
            }

            scheduleList.clear();
            // Only today's schedule is cached. refreshList asks EpgManager for the current index
            // from that cache.
            if (menuId == 0)
                EpgManager.getInstance().addEpgs(channelId, result.schedules);
            scheduleList.addAll(result.schedules);
            refreshList();
            // Selection comes after the list is filled, because selectScheduleById looks ids up in
            // scheduleList and returns at once when it is empty.
            controller.onSchedulesLoaded(LiveProgramFragment.this, result.schedules);
            OwnedValue event = controller.selection.getValue();
            if (event != null) {
                if (event.getOwner() == LiveProgramFragment.this)
                    selectScheduleById((String) event.getValue());
            }

            super.onPostExecute(result);
        }
    }

    private void setupListeners() {
        controller.selection.observe(this.getViewLifecycleOwner(), event -> onChannelEvent(event));

        adapter.setOnMyItemClickListener(new ChannelProgramAdapter.ProgramClickListener() {
            @Override
            public void onItemClicked(View view, ElementScheduleInfo scheduleInfo, int position) {
                // A programme click posts its schedule, passes the position to the parent, which
                // is cast to LiveFragment, and reports the choice to the view model.
                ChannelScheduleState event = new ChannelScheduleState("");
                event.setScheduleInfo(scheduleInfo);
                EventBus.getDefault().post(event);
                ((LiveFragment)getParentFragment()).setScheduleDay(position);
                controller.onScheduleSelected(LiveProgramFragment.this, scheduleInfo);
            }

            @Override
            public void onCurrentClicked() {
                ChannelScheduleState event = new ChannelScheduleState("");
                event.setExpanded(true);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onLocked() {
                Logger.logDebug("Rowan", "itemBuyClick==>");
                ChannelScheduleState event = new ChannelScheduleState("");
                event.setHidden(true);
                EventBus.getDefault().post(event);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Finishes a scroll begun for a row below the view. Once movement stops the row is
                // visible, so this call aligns it to the top.
                if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pendingScroll = false;
                    scrollToPosition(LiveProgramFragment.this.recyclerView, scrollTarget);
                }
            }
        });
    }

    private void initViews() {
        controller = EpgViewModel.of(this);
        recyclerView = rootView.findViewById(R.id.program_schedule_content);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter is given scheduleList itself, so in-place changes are what it shows after
        // updateData.
        adapter = new ChannelProgramAdapter(scheduleList, getContext(), menuId);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Acts only on selections owned by this fragment, so only the named day page scrolls and
     * clicks. A null value is the cleared state.
     */
    private void onChannelEvent(OwnedValue event) {
        if (event == null) return;
        if (event.getOwner() == this)
            selectScheduleById((String) event.getValue());
    }

    private void clickItemAt(int position) {
        View view = layoutManager.findViewByPosition(position);
        if (view != null) view.callOnClick();
    }

    /**
     * The click is posted so it runs after the layout pass the scroll triggers. Without that, rows
     * just brought into view have no view yet.
     */
    private void scrollAndClick(int position) {
        layoutManager.scrollToPosition(position);
        recyclerView.post(() -> clickItemAt(position));
    }

    /**
     * Brings scrollTarget to the top. With rows 3–8 visible: target 1 smooth-scrolls back; target
     * 5 gives relativeIndex 2 and scrolls by that child's top; target 12 scrolls until it shows at
     * the bottom and sets pendingScroll, so the idle listener calls again and the middle branch
     * aligns it.
     */
    private void scrollToPosition(RecyclerView recyclerView, int scrollTarget) {
        int firstVisible = recyclerView.getChildLayoutPosition(
                recyclerView.getChildAt(0));
        int lastVisible = recyclerView.getChildLayoutPosition(
                recyclerView.getChildAt(
                        recyclerView.getChildCount() - 1));

        if (scrollTarget < firstVisible) {
            recyclerView.smoothScrollToPosition(scrollTarget);
        } else if (scrollTarget <= lastVisible) {
            int relativeIndex = scrollTarget - firstVisible;
            if (relativeIndex >= 0 && relativeIndex < recyclerView.getChildCount()) {
                View targetView = recyclerView.getChildAt(relativeIndex);
                recyclerView.smoothScrollBy(0, targetView.getTop());
            }
        } else {
            recyclerView.smoothScrollToPosition(scrollTarget);
            this.scrollTarget = scrollTarget;
            this.pendingScroll = true;
        }
    }

    /**
     * Clears the selection first so it is used once; the observer then gets null and ignores it. A
     * null id selects row 0. Otherwise every row whose scheduleId matches is scrolled to and
     * clicked.
     */
    private void selectScheduleById(String eventId) {
        ArrayList<ElementScheduleInfo> list = scheduleList;
        if (list.isEmpty()) return;

        controller.selection.setValue(null);

        if (eventId == null) {
            scrollAndClick(0);
        } else {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).scheduleId.equals(eventId))
                    scrollAndClick(i);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ChannelScheduleState event) {
        if (event == null) return;
        // channelInfo is kept from the last event that carries one. It decides the time-shift flag
        // passed to the adapter, so the list is shown again with it.
        if (event.channelInfo != null) { this.channelInfo = event.channelInfo; refreshList(); }

        // selectedIndex -1 with a non-empty channelId switches channel and reloads. Index 0 stops
        // the refresh chain, and 1 restarts it at once.
        if (event.selectedIndex == -1) {
            if (event.channelId == null || event.channelId.isEmpty()) return;
            this.channelId = event.channelId;
            // The task captures the new channelId on creation, so an older task finishing later is
            // dropped.
            new LoadEpgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (event.selectedIndex == 0) {
            autoRefresh = false;
            refreshHandler.removeMessages(0x10011);
        } else if (event.selectedIndex == 1) {
            autoRefresh = true;
            refreshHandler.sendEmptyMessage(0x10011);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (menuId == 0) {
            if (isVisibleToUser) {
                refreshHandler.sendEmptyMessageDelayed(0x10011, 60 * 1000);
            } else {
                refreshHandler.removeMessages(0x10011);
                refreshHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onResume() {
        if (menuId == 0)
            refreshHandler.sendEmptyMessageDelayed(0x10011, 60 * 1000);
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        setupListeners();
        loadSchedules();
    }

    /**
     * Only the page whose day offset equals menuID is marked playing.
     */
    public void updateMenuSelection(int menuID) {
        adapter.setPlaying(menuId == menuID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again when the view is recreated.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_program_schdule_layout, null);
        if (getArguments() != null) {
            menuId = getArguments().getInt("menu_id");
            channelId = getArguments().getString("channel_id");
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued messages keeps the handler from calling into a destroyed fragment.
        refreshHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {

    }


}
