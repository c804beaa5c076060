/*
 * Shows live channels in horizontal category and channel lists, plays the selected channel, and
 * requests play authorization when a schedule entry is chosen for catch-up. Categories and
 * channels load in background AsyncTasks whose results reach the main thread and fill a
 * per-category channel cache, so returning to a category reuses its list. One main-thread Handler
 * carries UI work: category switch (1), scroll to selection (4), schedule text (5), next and
 * previous channel (8, 9), and a minute timer (37) that reloads the category when the day changes.
 * Schedule choices arrive as ChannelScheduleState events on the EventBus and lead to authorization
 * and catch-up playback. onActivityCreated must build the views, player and cache before onResume
 * starts the timer that uses them.
 */
package app.ui.menu;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.HomeActivity;
import com.ralvivo.pad.android.player.live.LiveFullController;
import com.ralvivo.pad.android.player.live.LivePlayer;
import com.ralvivo.pad.android.receiver.HomeKeyReceiver;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ChannelScheduleState;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.acpi.APIXMediaLive;
import com.tellato.xmedia.acpi.APIXMediaPlay;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.acpi.APIXMediaVod;
import com.tellato.xmedia.elements.ElementCategoryInfo;
import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;
import com.tellato.xmedia.elements.ElementScheduleInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import app.epg.WeekTabHelper;
import app.playback.PlayerUtils;
import app.ui.adapter.CategoryAdapter;
import app.ui.adapter.ChannelAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveFragment extends Fragment implements View.OnClickListener {
    /**
     * Static, so one flag is shared by every instance; set true in onPause and when hidden, false
     * in onResume and when shown again.
     */
    public static boolean paused;
    private WeekTabHelper scheduleController;
    private View rootView;
    private ImageView favoritesButton;
    private RecyclerView channelList;
    private RecyclerView categoryList;

    private ChannelAdapter channelAdapter;
    private CategoryAdapter categoryAdapter;
    /**
     * Cleared and refilled in place on each category switch; channelIndex is a position in this
     * list.
     */
    private ArrayList<ElementChannelInfo> channels;
    private int menuId;
    /**
     * Starts as the fragment argument and then follows the category the user picks; the value
     * "favorites" routes loading to FavoritesLoadTask instead of the channel query.
     */
    private String categoryId = "";
    private ElementChannelInfo currentChannel;
    private boolean isFavorite = false;
    private LivePlayer player;
    private ChannelLoadTask channelLoadTask;
    private PlayAuthTask playAuthTask;
    /**
     * Keyed by category id, "favorites" included. An empty list is stored when a load returns
     * nothing, so containsKey stays true and that category is not fetched again until the day
     * check removes it.
     */
    private HashMap<String, ArrayList<ElementChannelInfo>> channelCache;

    private TextView channelNameView;
    private TextView channelDescView;
    private HomeActivity activity;
    /**
     * Day of month seen by the last check; stays 0 until the first check, and since DAY_OF_MONTH
     * is 1 to 31, 0 never equals a real day.
     */
    private int lastDay;
    private ElementScheduleInfo currentSchedule;
    /**
     * Position of currentChannel in channels; messages 8 and 9 step from it to the neighbouring
     * entry.
     */
    private int channelIndex;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Runs one minute after scheduleDayCheck and reschedules itself at the end, so it
                // repeats every minute until cancelDayCheck. Example: lastDay 14 and today 15
                // drops the cached list and posts message 1 to reload; the same day only redraws
                // the channel rows.
                case 37:
                    // Reload the current category once the day has changed
                    if (getDayOfMonth() != lastDay) {
                        // The first check (lastDay 0) is no day change, so it keeps the cache.
                        if (lastDay != 0)
                            channelCache.remove(categoryId);
                        Message m = new Message();
                        m.what = 1;
                        m.obj = categoryId;
                        this.sendMessage(m);
                    } else {
                    	if(channelAdapter != null)
                        channelAdapter.notifyDataSetChanged();
                    }
                    lastDay = getDayOfMonth();
                    scheduleDayCheck();
                    break;
                // Sent by the CategoryAdapter, which gets this handler in setupCategories, and by
                // the day check; msg.obj must be a String category id. channels is emptied first
                // so the old category's rows never mix with the new ones.
                case 1:
                    categoryId = (String) msg.obj;
                    channels.clear();
                    // Favorites are always fetched anew; the "favorites" cache entry is never read
                    // here.
                    if (categoryId.equals("favorites")) {
                        new FavoritesLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // A cache hit rebuilds the adapter at once with no network request.
                        if (channelCache.containsKey(categoryId)) {
                            channels.addAll(channelCache.get(categoryId));
                            setupChannelList();
                        } else {
                            loadChannels(categoryId);
                        }
                    }
                    break;
                // Posted 100 ms after each list setup and on resume, scrolling to whatever
                // position the adapter reports as selected.
                case 4:
                    channelList.scrollToPosition(channelAdapter.getSelectedPosition());
                    break;
                // Cases 2 and 3 broadcast a schedule-state event with selected index 1 and 0
                // respectively.
                case 2:
                    ChannelScheduleState s1 = new ChannelScheduleState("");
                    s1.setSelectedIndex(1);
                    org.greenrobot.eventbus.EventBus.getDefault().post(s1);
                    break;
                case 3:
                    ChannelScheduleState s2 = new ChannelScheduleState("");
                    s2.setSelectedIndex(0);
                    org.greenrobot.eventbus.EventBus.getDefault().post(s2);
                    break;
                // Needs currentSchedule, which Event stores before it sends this message.
                case 5:
                    channelNameView.setText(currentSchedule.scheduleName);
                    channelDescView.setText(currentSchedule.startTime + " " + currentSchedule.description);
                    break;
                // No wraparound: with 5 channels and channelIndex 4, pos8 is 5, which is past the
                // last index 4, so nothing is selected; message 9 likewise stops at index 0.
                case 8:
                    int pos8 = channelIndex + 1;
                    if (channels != null && pos8 <= channels.size() - 1 && channelAdapter != null) {
                        channelAdapter.selectPosition(pos8);
                    }
                    break;
                case 9:
                    int pos9 = channelIndex - 1;
                    if (channels != null && pos9 >= 0 && channelAdapter != null) {
                        channelAdapter.selectPosition(pos9);
                    }
                    break;
            }
        }
    };

    /**
     * Builds a new adapter over channels on every call, so the click listener must be attached
     * again each time. If the activity holds a pending live channel id, the first matching channel
     * is selected, and selectChannel clears that id so it is applied once.
     */
    private void setupChannelList() {
        channelAdapter = new ChannelAdapter(getActivity(), channels);
        channelList.setAdapter(channelAdapter);
        channelAdapter.setCurrentChannel(currentChannel);
        channelAdapter.setOnChannelClick(channelClickListener);
        if(activity.getLiveChannelId() != null)
        for (int i = 0; i < channels.size(); i++) { 
        	ElementChannelInfo elementChannelInfo = channels.get(i);
        	if(elementChannelInfo.channelId.equals(activity.getLiveChannelId())){
        		channelIndex = i;
        		selectChannel(elementChannelInfo);
        		break;
        	}
        }
        handler.sendEmptyMessageDelayed(4, 100);
    }

    /**
     * A running task is cancelled so that AsyncTask skips its onPostExecute and an older schedule
     * cannot start playback after a newer one is chosen.
     */
    private void requestPlayAuth(String id) {
        if (playAuthTask != null && playAuthTask.getStatus() == AsyncTask.Status.RUNNING) {
            playAuthTask.cancel(true);
        }
        // While the last authorization is still within its time limit, no new request is made
        if ((new Date().getTime() - AppSettings.getInstance().getPlayAuthTimestamp()) < (AppSettings.getInstance()
                .getPlayerLimitDuration() * 60 * 1000)) {
            // Example: a limit of 5 gives 5 * 60 * 1000 = 300000 ms; with an authorization stamped
            // 120000 ms ago the request is skipped and only the heart view is shown. The stamp is
            // set only after a successful PlayAuthTask.
            if (player != null) {
                player.getPlayerController().showHeartView();
            }
            return;
        }
        playAuthTask = new PlayAuthTask();
        playAuthTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
    }

    /**
     * Cancelling the running load keeps its result out of the cache and off the screen; results
     * from loads that finished are still checked against the selected category.
     */
    private void loadChannels(String categoryId) {
        if (channelLoadTask != null && channelLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
            channelLoadTask.cancel(true);
        }
        channelLoadTask = new ChannelLoadTask();
        channelLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryId);
    }

    /**
     * Day of month, 1 to 31, read from the device's default calendar and time zone.
     */
    public static int getDayOfMonth() {
        Calendar ca = Calendar.getInstance();
        return ca.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The list always starts with two fixed entries: "all channels" at index 0, which reuses the
     * initial categoryId, and favorites at 1. Server categories follow, so a null or failed result
     * still yields these two.
     */
    private void setupCategories(final ArrayList<ElementCategoryInfo> categories) {
        final ArrayList<ElementCategoryInfo> category = new ArrayList<>();

        ElementCategoryInfo allChannel = new ElementCategoryInfo();
        allChannel.categoryName = getString(R.string.live_all_channel);
        allChannel.categoryId = categoryId;
        category.add(0, allChannel);

        ElementCategoryInfo favorite = new ElementCategoryInfo();
        favorite.categoryName = getString(R.string.me_favorites);
        favorite.categoryId = "favorites";
        category.add(1, favorite);

        if (categories != null) category.addAll(categories);

        categoryAdapter = new CategoryAdapter(getActivity(), R.layout.live_flow_item, category);
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setHandler(handler);
    }

    /**
     * Must follow initViews, which creates channelAdapter through setupChannelList; a null adapter
     * would throw here.
     */
    private void bindListeners() {
        favoritesButton.setOnClickListener(this);
        channelAdapter.setOnChannelClick(channelClickListener);
    }

    /**
     * Both lists scroll horizontally. channels is created before setupChannelList because the
     * adapter is built over it. The player is created only once, and the EventBus check keeps a
     * repeat call from registering this fragment twice.
     */
    private void initViews() {
        channelList = (RecyclerView) rootView.findViewById(R.id.live_channel_list);
        categoryList = (RecyclerView) rootView.findViewById(R.id.live_category_list);

        channelList.setHasFixedSize(true);
        categoryList.setHasFixedSize(true);

        channelList.setItemViewCacheSize(40);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        channelList.setLayoutManager(llm);

        LinearLayoutManager llm1 = new LinearLayoutManager(getActivity());
        llm1.setOrientation(LinearLayoutManager.HORIZONTAL);
        categoryList.setLayoutManager(llm1);


        channelNameView = (TextView) rootView.findViewById(R.id.pad_channel_name);
        channelDescView = (TextView) rootView.findViewById(R.id.pad_channel_des);
        favoritesButton = (ImageView) rootView.findViewById(R.id.channel_favorites);

        channels = new ArrayList<>();
        setupChannelList();

        scheduleController = new WeekTabHelper(getContext(), this, rootView.findViewById(R.id.pad_program_schedule_tab), rootView.findViewById(R.id.pad_program_schedule_container));

        if (player == null)
            player = new LivePlayer(getActivity(), rootView.findViewById(R.id.pad_channel_player), handler);

        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * Without a token catch-up is reported unavailable whatever the time-shift setting; its
     * negation is what the player receives.
     */
    private boolean isCatchUpAvailable() {
        if (AppSettings.getInstance().getToken() == null) {
            return false;
        }
        return AppSettings.getInstance().isTimeShift();
    }

    /**
     * Removing any pending check first keeps at most one day check queued, however often this is
     * called.
     */
    private void scheduleDayCheck() {
        handler.removeMessages(37);
        handler.sendEmptyMessageDelayed(37, 60000);
    }
    /**
     * The arguments are read back in onCreateView under the same keys.
     */
    public static LiveFragment newInstance(int menuId, String categoryId) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putInt("menu_id", menuId);
        args.putString("category_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the favorites button uses this listener; nothing happens until a channel is current.
     */
    @Override
    public void onClick(View v) {
        if (currentChannel == null) return;
        new FavoriteToggleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateFavoriteIcon() {
        favoritesButton.setBackgroundResource(isFavorite ? R.mipmap.me_favorites_selected : R.mipmap.me_favorites);
    }

    /**
     * Replaces the cache and list with new objects, then starts both loads. The category task runs
     * on AsyncTask's default serial executor and the channel task on the thread pool, so either
     * may finish first.
     */
    protected void loadCategories() {
        channelCache = new HashMap<>();
        channels = new ArrayList<>();
        CategoryLoadTask channelCategoryLoadTask = new CategoryLoadTask();
        channelCategoryLoadTask.execute(categoryId);
        loadChannels(categoryId);
    }

    /**
     * Does the same steps as selectChannel, but without redrawing every row and without clearing
     * the activity's pending channel id.
     */
    private ChannelAdapter.ChannelClickListener channelClickListener = new ChannelAdapter.ChannelClickListener() {

        @Override
        public void onChannelClick(ElementChannelInfo channelInfo, int position) {
            channelIndex = position;
            player.stopTask();
            currentChannel = channelInfo;
            org.greenrobot.eventbus.EventBus.getDefault().post(new ChannelScheduleState(channelInfo.channelId));
            channelAdapter.setCurrentChannel(currentChannel);
            isFavorite = currentChannel.isFavorites;
            updateFavoriteIcon();
            player.refreshInfo(channelInfo);
            scheduleController.setChannel(channelInfo.channelId);
        }
    };

    /**
     * Error codes handled by ErrorDialogHandler stop here; any other empty or failed result still
     * builds the two fixed category entries.
     */
    private class CategoryLoadTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        protected ReturnDefaultElement doInBackground(String... params) {
            APIXMediaVod vod = new APIXMediaVod();
            return vod.queryCategoryListByID("live", params[0]);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            if (result != null && ErrorDialogHandler.handleErrorCode(getActivity(), result.resultCode))
                return;

            if (result != null && result.categorys != null && !result.categorys.isEmpty()) {
                setupCategories(result.categorys);
                super.onPostExecute(result);
            } else {
                setupCategories(null);
            }
        }
    }

    /**
     * categoryId keeps the requested id, so a result for a category that is no longer selected is
     * cached but not shown. Only page 0 with 30 entries is requested. Example: switching from A to
     * B before A returns puts A's channels in the cache under A while the list keeps showing B.
     */
    private class ChannelLoadTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        String categoryId = "";

        protected ReturnDefaultElement doInBackground(String... params) {
            APIXMediaLive live = new APIXMediaLive();
            int pageIndex = 0;
            int pageSize = 30;
            categoryId = params[0];
            return live.queryAllChannel(pageIndex, pageSize, categoryId);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnData) {
            if (returnData != null && ErrorDialogHandler.handleErrorCode(getActivity(), returnData.resultCode))
                return;

            if (returnData != null && returnData.channels != null && !returnData.channels.isEmpty()) {
                if (categoryId.equals(LiveFragment.this.categoryId)) {
                    channels.addAll(returnData.channels);
                    // On a fresh load the first channel becomes current at index 0, and the player
                    // and EventBus subscribers receive it.
                    currentChannel = channels.get(0);
                    channelIndex = 0;
                    channelAdapter.setCurrentChannel(currentChannel);
                    player.setChannelInfo(currentChannel, channelNameView, channelDescView);
                    ChannelScheduleState state = new ChannelScheduleState();
                    state.setChannelInfo(currentChannel);
                    org.greenrobot.eventbus.EventBus.getDefault().post(state);
                }
                // On a stale result currentChannel still belongs to the shown category, so only
                // the favorite state and schedule are refreshed from it.
                if (currentChannel != null) {
                    isFavorite = currentChannel.isFavorites;
                    scheduleController.setChannel(currentChannel.channelId);
                }
                updateFavoriteIcon();
                channelCache.put(categoryId, returnData.channels);
                setupChannelList();
                super.onPostExecute(returnData);
            } else {
                // The empty list marks this category as loaded; the shown list is cleared only if
                // the result is for the category still selected.
                channelCache.put(categoryId, new ArrayList<ElementChannelInfo>());
                if (categoryId.equals(LiveFragment.this.categoryId)) {
                    channels.clear();
                    channelAdapter.setChannels(getActivity(), channels);
                }
            }
        }
    }

    /**
     * Fetches favorite content entries and turns each into a channel entry marked as favorite,
     * copying name, schedule, id, program and logo. Unlike the other tasks, it does not pass
     * result codes to ErrorDialogHandler.
     */
    private class FavoritesLoadTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            APIXMediaRecord record = new APIXMediaRecord();
            ReturnDefaultElement defaultElement = record.getFavorites("live", 0, -1);
            return defaultElement;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            if (returnDefaultElement != null && returnDefaultElement.contents != null && !returnDefaultElement.contents.isEmpty()) {

                ArrayList<ElementChannelInfo> favChannels = new ArrayList<>();
                for (int i = 0; i < returnDefaultElement.contents.size(); i++) {
                    ElementContentInfo contentInfo = returnDefaultElement.contents.get(i);
                    ElementChannelInfo channelInfo = new ElementChannelInfo();
                    channelInfo.channelName = contentInfo.channelName;
                    channelInfo.scheduleId = contentInfo.scheduleId;
                    channelInfo.channelId = contentInfo.channelId;
                    channelInfo.todayProgram = contentInfo.todayProgram;
                    channelInfo.isFavorites = true;
                    channelInfo.logo = contentInfo.logo;
                    favChannels.add(channelInfo);
                }

                // The list is filled only if favorites is still the selected category; the cache
                // is written either way.
                if ("favorites".equals(categoryId)) {
                    channels.addAll(favChannels);
                }
                channelCache.put("favorites", favChannels);
                setupChannelList();
                super.onPostExecute(returnDefaultElement);
            } else {
                // channels was already cleared by message 1, so the adapter is refreshed with an
                // empty list.
                channelCache.put("favorites", new ArrayList<ElementChannelInfo>());
                channelAdapter.setChannels(getActivity(), channels);
            }
        }
    }

    /**
     * The channel and its favorite state are captured when the task is created, in onClick on the
     * main thread, so switching channels during the request updates the right object. The request
     * sends 1 to add and 0 to remove, keyed by the channel's scheduleId.
     */
    private class FavoriteToggleTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        private final ElementChannelInfo channel = currentChannel;
        private final boolean wasFavorite = isFavorite;

        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {
            return new APIXMediaRecord().actionFavorites("live", channel.scheduleId, !wasFavorite ? 1 : 0);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnDefaultElement) {
            if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(getActivity(), returnDefaultElement.resultCode))
                return;

            if (returnDefaultElement != null && returnDefaultElement.resultCode == 0) {
                channel.isFavorites = !wasFavorite;
                // The icon is redrawn only if the toggled channel is still the current one.
                if (channel == currentChannel) {
                    isFavorite = channel.isFavorites;
                    updateFavoriteIcon();
                }
                super.onPostExecute(returnDefaultElement);
            }
        }
    }

    /**
     * Chooses a URL from the list after H.265 entries are removed, then copies the signCode of the
     * entry whose URL matches, ignoring case. A non-empty drmCode overrides the encryption; when
     * it is "drm" the DRM auth URL becomes the sign code. Example: empty drmCode and a match gives
     * "aes128"; no match leaves both strings empty.
     */
    private class PlayAuthTask extends AsyncTask<String, Void, ReturnDefaultElement> {
        private String signCode = "";
        private String encryption = "";
        private String playUrl = "";

        @Override
        protected ReturnDefaultElement doInBackground(String... strings) {
            APIXMediaPlay play = new APIXMediaPlay();
            return play.playAuth(strings[0], "live", "catchup");
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement returnData) {
            if (returnData != null && ErrorDialogHandler.handleErrorCode(getActivity(), returnData.resultCode))
                return;

            if (returnData != null && returnData.resultCode == 0 && returnData.playUrlList != null && !returnData.playUrlList.isEmpty()) {
                playUrl = PlayerUtils.selectPlayUrl(PlayerUtils.removeH265(returnData.playUrlList));
                for (int i = 0; i < returnData.playUrlList.size(); i++) {
                    ElementPlayInfo playInfo = returnData.playUrlList.get(i);
                    if (playInfo.playUrl.equalsIgnoreCase(playUrl)) {
                        signCode = playInfo.signCode;
                        encryption = "aes128";
                        break;
                    }
                }

                /**
                 * FOR DRM or Encrypt
                 */
                if (!TextUtils.isEmpty(returnData.drmCode)) {
                    if (returnData.drmCode.equalsIgnoreCase("drm")) {
                        signCode = returnData.drmAuthUrl;
                    }
                    encryption = returnData.drmCode;
                }

                // A successful authorization restarts the window that requestPlayAuth checks
                // before sending another request.
                AppSettings.getInstance().resetPlayAuthTimestamp();

                // Playback starts only if the fragment is visible when the result arrives.
                if(isVisible())
                player.startPlayCatchUp(playUrl, signCode, encryption, !isCatchUpAvailable());
            }
        }
    }

    /**
     * rootView is inflated once and reused when the view is created again, while the arguments are
     * read on every call and reset categoryId to the initial value.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (HomeActivity) getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_live_layout, null);
        }
        if (getArguments() != null) {
            menuId = getArguments().getInt("menu_id");
            categoryId = getArguments().getString("category_id");

        }
        Logger.logDebug("LiveFragment", "MenuId==>" + menuId);
        return rootView;
    }

    /**
     * Writes nothing into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Does nothing before initViews has created the schedule controller.
     */
    public void setScheduleDay(int day) {
        if (scheduleController != null) {
            scheduleController.updateMenuSelection(day);
        }
    }

    /**
     * The order matters: views and adapter, then listeners, then loads that use both. FLAG_SECURE
     * keeps the window content out of screenshots and off non-secure displays.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        bindListeners();
        loadCategories();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Removing all handler messages stops a queued day check or scroll from touching released
     * views. The player is released before its task is stopped, and the EventBus registration from
     * initViews is undone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();   
        Logger.logDebug("LiveFragment", "onDestroy=>");
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
        	player.releasePlayer();
        	player.stopTask();
        }
        if(org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this))
        	org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    public void cancelDayCheck() {
        handler.removeMessages(37);
    }

    /**
     * A queued category switch and the day timer are dropped; stopPlay is told whether the home
     * key caused the pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.logDebug("LiveFragment", "onPause=>");
        paused = true;
        handler.removeMessages(1);
        cancelDayCheck();
        if (player != null) {
            player.stopPlay(HomeKeyReceiver.homeKeyPressed);
        }
    }

    /**
     * The home-key flag is reset here for the next pause. Playback restarts only when visible and
     * a channel is current; a pending live channel id is applied as in setupChannelList before the
     * timer restarts.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        HomeKeyReceiver.homeKeyPressed = false;
        if(isVisible()){
        if (player != null && currentChannel != null)
            player.startPlay(false);
        }
        if(channelAdapter != null && channels != null){
            if(activity.getLiveChannelId() != null)
            for (int i = 0; i < channels.size(); i++) { 
            	ElementChannelInfo elementChannelInfo = channels.get(i);
            	if(elementChannelInfo.channelId.equals(activity.getLiveChannelId())){
            		channelIndex = i;
            		selectChannel(elementChannelInfo);
            		break;
            	}
            }
            handler.sendEmptyMessageDelayed(4, 100);
        }
        scheduleDayCheck();
    }

    /**
     * Hiding stops the timer and playback and removes FLAG_SECURE; showing again reverses each of
     * these steps.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.logDebug("LiveFragment", "onHiddenChanged=>" + hidden);
        if (hidden) {
            cancelDayCheck();
            paused = true;
            if (player != null && currentChannel != null)
                player.stopPlay(true);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            scheduleDayCheck();
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            paused = false;
            if (player != null && currentChannel != null) {
                player.startPlay(false);
                
                LiveFullController playerController = player.getPlayerController();
                if(playerController != null){
                	playerController.getCurrentStatus().equals("live");
                }
            }
        }
    }
    
    /**
     * Called on the main thread. A schedule entry shows its text through message 5 and requests
     * authorization with its id; otherwise an expanded state resets the player, and a hidden state
     * starts catch-up with empty URL, sign code and encryption.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ChannelScheduleState event) {
        if (event == null) return;
        if (event.scheduleInfo != null) {
            currentSchedule = event.scheduleInfo;
            handler.sendEmptyMessage(5);
            requestPlayAuth(event.scheduleInfo.scheduleId);
        } else {
        	if(event.expanded){
        		player.resetPlayer();
        	}else{
        		Logger.logDebug("ProgramEvent", "ProgramEvent====>" + event.hidden);
        		
        		if(event.hidden){
        			player.startPlayCatchUp("", "", "", !isCatchUpAvailable());
        		}
        	}
        }
    }
    
    /**
     * Like the click listener, but it also redraws every row and clears the activity's pending
     * live channel id, so the same id is not selected again on the next resume or list setup.
     */
    private void selectChannel(ElementChannelInfo channelInfo){

		player.stopTask();
		currentChannel = channelInfo;
		org.greenrobot.eventbus.EventBus.getDefault().post(new ChannelScheduleState(channelInfo.channelId));
		channelAdapter.setCurrentChannel(currentChannel);
		channelAdapter.notifyDataSetChanged();

		isFavorite = currentChannel.isFavorites;
		updateFavoriteIcon();
		player.refreshInfo(channelInfo);
		scheduleController.setChannel(channelInfo.channelId);
		activity.setLiveChannelId(null);
	
    }
}
