/*
 * Shows favorite items with a poster, a name and a lock marker, and outside edit mode a tap opens
 * the detail screen. In edit mode the user ticks rows and deletes them on the server. Ticked rows
 * live in selectedPositions as positions into favorites, and each count change is sent to
 * taskHandler as a what=105 message. deleteSelected copies the ticked items into pendingDeletes
 * and passes their comma-joined ids to cancelFavorites. cancelFavorites calls the API on a
 * background thread and reports back through uiHandler: 1001 removes pendingDeletes from the list,
 * and 1002 shows the error code one second later.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaRecord;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.ScreenUtils;

/**
 * 收藏内容列表适配器
 *
 */
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> implements View.OnClickListener {
    /**
     * Used to inflate rows, load images, show error codes and launch the detail screen.
     */
    private Activity activity;
    private ArrayList<ElementContentInfo> favorites;
    /**
     * Receives what=105 messages whose obj is the current selection count as an Integer.
     */
    private Handler taskHandler;
    private FavoritesViewHolder lastViewHolder;
    /**
     * When true, check buttons are visible and taps on a row no longer open details.
     */
    private boolean isEditMode = false;
    private boolean allSelected = false;
    /**
     * Positions into favorites for the ticked rows, in tick order; deleteSelected, selectAll and
     * setEditMode(false) clear it.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Items sent for deletion that are waiting for the server reply. On success
     * removePendingDeletes takes them out of favorites; on failure dropRequested forgets them.
     */
    private ArrayList<ElementContentInfo> pendingDeletes = new ArrayList<>();

    class FavoritesViewHolder extends RecyclerView.ViewHolder {
        ImageView poster;
        TextView nameText;
        ImageView lockIcon;
        ImageView checkButton;

        FavoritesViewHolder(View itemView) {
            super(itemView);
            ScreenUtils.applyInsets(itemView);
            poster = itemView.findViewById(R.id.favorites_poster);
            checkButton = itemView.findViewById(R.id.favorites_check_btn);
            lockIcon = itemView.findViewById(R.id.lock);
            nameText = itemView.findViewById(R.id.favorites_name);
        }
    }

    /**
     * Copies the entries of dataList into a new list, so later changes to the caller's list do not
     * reach the adapter.
     */
    public FavoritesAdapter(ArrayList<ElementContentInfo> dataList, Activity activity, Handler handler) {
        this.activity = activity;
        this.taskHandler = handler;
        this.favorites = new ArrayList<>();
        this.favorites.addAll(dataList);
    }


    @Override
    public int getItemCount() {
        return favorites.size();
    }


    @Override
    public void onBindViewHolder(FavoritesViewHolder holder, final int position) {
        final ElementContentInfo item = favorites.get(position);
        // item.type decides which fields are shown: "live" uses logo and channelName, "vod" uses
        // hPosterPad and name, and any other type uses hPosterPad and title.
        if (item.type.equals("live")) {
            ImageLoader.getInstance().loadScaledImage(holder.poster, item.logo, activity);
            holder.nameText.setText(item.channelName);
        } else if (item.type.equals("vod")) {
            ImageLoader.getInstance().loadImageWithResource(holder.poster, item.hPosterPad, R.drawable.default_hor_poster, activity);
            holder.nameText.setText(item.name);
        } else {
            ImageLoader.getInstance().loadImageWithResource(holder.poster, item.hPosterPad, R.drawable.default_hor_poster, activity);
            holder.nameText.setText(item.title);
        }
        if (item.isLock) {
            ViewVisibility.show(holder.lockIcon);
        } else {
            ViewVisibility.hide(holder.lockIcon);
        }
        updateCheckState(holder);
        // The row id is its position, so the shared onClick can look the item up with
        // favorites.get(v.getId()).
        holder.itemView.setId(position);
        holder.checkButton.setTag(position);
        // The listener captures this bind's position and holder; a later bind of the holder
        // replaces it.
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles this position in selectedPositions and reports the new count.
                if (selectedPositions.contains(position)) {
                    allSelected = false;
                    removeSelection(position);
                } else {
                    allSelected = true;
                    selectedPositions.add(position);
                }
                updateCheckState(holder);
                notifySelectionCount();
            }
        });
    }

    /**
     * The payload path, used by selectAll and setEditMode with payload 1, refreshes only the ids
     * and the check state and leaves images and text untouched.
     */
    @Override
    public void onBindViewHolder(FavoritesViewHolder holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.itemView.setId(position);
            holder.checkButton.setTag(position);
            updateCheckState(holder);
        }
    }

    @Override
    public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.me_favorites_item, parent, false);
        lastViewHolder = new FavoritesViewHolder(v);
        // The adapter itself handles clicks on every row through onClick.
        lastViewHolder.itemView.setOnClickListener(this);
        return lastViewHolder;
    }

    /**
     * Replaces the contents and refreshes all rows; selectedPositions is left as it is.
     */
    public void setFavorites(ArrayList<ElementContentInfo> dataList) {
        this.favorites.clear();
        this.favorites.addAll(dataList);
        notifyDataSetChanged();
    }


    /**
     * Builds ids in selection order; for example, ticking rows 2 then 0 yields "id2,id0". The
     * selection is cleared at once, but the rows stay in the list until the 1001 reply arrives.
     */
    public void deleteSelected() {
        if (selectedPositions.isEmpty()) {
            return;
        }
        String contentIds = "";
        for (int i = 0; i < selectedPositions.size(); i++) {
            ElementContentInfo item = favorites.get(selectedPositions.get(i));
            pendingDeletes.add(item);
            if (contentIds.isEmpty()) {
                contentIds = item.contentId;
            } else {
                contentIds = contentIds + "," + item.contentId;
            }
        }
        cancelFavorites(contentIds);
        allSelected = false;
        selectedPositions.clear();
    }

    public void selectAll() {
        allSelected = true;
        selectedPositions.clear();
        // Rebuilds the selection from scratch; with 4 favorites it becomes [0,1,2,3] and the count
        // sent is 4.
        for (int i = 0; i < favorites.size(); i++) {
            selectedPositions.add(i);
        }
        notifyItemRangeChanged(0, favorites.size(), 1);
        notifySelectionCount();
    }

    @Override
    public void onClick(View v) {
        // In edit mode a row tap does nothing; only the check button acts.
        if (!isEditMode) {
            ElementContentInfo info = favorites.get(v.getId());
            ActivityLauncher.startWithPlayProgress(activity, VodDetailsActivity.class, info.contentId, info.playProgress, info.playSort);
        }
    }

    /**
     * Rebinds every row through the payload path so the check buttons appear or disappear. Leaving
     * edit mode also clears the selection and reports a count of 0.
     */
    public void setEditMode(boolean flag) {
        isEditMode = flag;
        notifyItemRangeChanged(0, favorites.size(), 1);
        if (!flag) {
            allSelected = false;
            selectedPositions.clear();
            notifySelectionCount();
        }
    }

    private void updateCheckState(FavoritesViewHolder holder) {
        if (isEditMode) {
            ViewVisibility.show(holder.checkButton);
            // The tick image is chosen by the holder's current adapter position, not by the
            // position captured when it was bound.
            holder.checkButton.setBackgroundResource(selectedPositions.contains(holder.getAdapterPosition()) ? R.mipmap.favorite_selected : R.mipmap.favorite_un_selected);
        } else {
            ViewVisibility.hide(holder.checkButton);
        }
    }

    /**
     * Searches by value because remove(int) on a List<Integer> would remove by index instead. A
     * value not present leaves the list unchanged.
     */
    private void removeSelection(int pos) {
        int index = -1;
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) == pos) {
                index = i;
            }
        }
        if (index != -1) {
            selectedPositions.remove(index);
        }
    }

    private void removePendingDeletes() {
        if (pendingDeletes.size() > 0) {
            // Items are matched with ElementContentInfo.equals.
            favorites.removeAll(pendingDeletes);
            pendingDeletes.clear();
        }
        // Refreshes every row even when nothing was pending, because removals shift the positions
        // that follow.
        notifyDataSetChanged();
    }

    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1001:
                    removePendingDeletes();
                    break;
                case 1002:
                    ErrorCodeToast.showErrorCode(activity, (Integer) msg.obj);
                    break;
            }
        }
    };


    private void notifySelectionCount() {
        Message msg = new Message();
        // obj is boxed to an Integer, which the receiver of what=105 reads as the count.
        msg.obj = selectedPositions.size();
        msg.what = 105;
        taskHandler.sendMessage(msg);
    }

    /**
     * 取消收藏内容
     */
    private void cancelFavorites(final String contentIds) {
        // Each call creates a new executor, and the API request runs on one of its threads.
        ExecutorService singleThreadExecutor = Executors.newCachedThreadPool();
        // Takes a snapshot now, so dropRequested removes only this request's items even if a later
        // delete adds more.
        final ArrayList<ElementContentInfo> requested = new ArrayList<>(pendingDeletes);
        final Runnable dropRequested = new Runnable() {
            @Override
            public void run() {
                pendingDeletes.removeAll(requested);
            }
        };
        // An empty pendingDeletes returns before any request is made.
        if (pendingDeletes.size() <= 0) {
            return;
        }

        singleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                APIXMediaRecord apiPlayList = new APIXMediaRecord();
                // This is a blocking call off the calling thread. A null result falls through to
                // the success branch below.
                ReturnDefaultElement returnResult = apiPlayList.actionFavorites("vod", contentIds, 0);

                // When ErrorDialogHandler takes the code nothing more happens; the requested items
                // stay in the list and leave pendingDeletes.
                if (returnResult != null && ErrorDialogHandler.handleErrorCode(activity, returnResult.resultCode)) {
                    uiHandler.post(dropRequested);
                    return;
                }

                if (returnResult != null && returnResult.resultCode != 0) {
                    // Removes any queued 1002 so only the latest code is shown, a second later.
                    // The requested items stay in the list.
                    uiHandler.removeMessages(1002);
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = returnResult.resultCode;
                    uiHandler.sendMessageDelayed(msg, 1000);
                    uiHandler.post(dropRequested);
                } else {
                    // 1001 removes the pending items on uiHandler's thread. The count sent
                    // afterwards is 0 unless new rows were ticked in the meantime.
                    uiHandler.sendEmptyMessage(1001);
                    // Runs on the UI thread; taskHandler delivers the count on its own thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifySelectionCount();
                        }
                    });
                }
            }
        });
    }
}
