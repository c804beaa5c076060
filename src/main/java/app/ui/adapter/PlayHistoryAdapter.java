/*
 * Lists play-history entries with poster, name, lock mark and watched percentage, and supports an
 * edit mode in which each row shows a check box for deletion. Checked rows are kept as indices in
 * selectedPositions, and each change reports the count to the owner's handler as message 105.
 * deleteSelected copies the checked items to pendingDeleteItems and asks the server, on a
 * background thread, to delete them, or to delete all history after selectAll. uiHandler drops the
 * pending items from the list once message 1001 arrives. Outside edit mode, a row click opens the
 * details screen with the saved play progress.
 */
package app.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import app.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayHistoryAdapter extends RecyclerView.Adapter<PlayHistoryAdapter.PlayHistoryViewHolder> implements View.OnClickListener {
    /**
     * The adapter's own copy of the caller's list, refilled by replaceItems and trimmed after a
     * successful delete.
     */
    private ArrayList<ElementContentInfo> items;
    private Activity activity;
    private boolean editMode = false;
    private boolean allChecked = false;
    /**
     * True only after selectAll with no single box toggled since; deleteSelected then asks for the
     * whole history to be deleted instead of a list of ids.
     */
    private boolean selectAllMode = false;
    /**
     * Adapter positions of checked rows, in the order they were checked.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private PlayHistoryViewHolder lastCreatedHolder;
    private Handler messageHandler;
    /**
     * Items sent for deletion, held until the server answers; on success they are removed from
     * items, on failure items stays as it was.
     */
    private ArrayList<ElementContentInfo> pendingDeleteItems = new ArrayList<>();

    public PlayHistoryAdapter(ArrayList<ElementContentInfo> items, Activity activity, Handler handler) {
        this.activity = activity;
        this.messageHandler = handler;
        this.items = new ArrayList<ElementContentInfo>();
        this.items.addAll(items);
    }

    @Override
    public PlayHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.me_play_history_item, parent, false);
        PlayHistoryViewHolder holder = new PlayHistoryViewHolder(view);
        // One listener serves every row; onClick tells rows apart by their view id.
        holder.itemView.setOnClickListener(this);
        lastCreatedHolder = holder;
        return holder;
    }

    // 1001: deletion succeeded, 1002: deletion failed, show the result code
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that built the adapter, since the Handler uses the
            // no-argument constructor, so results from worker threads can change the list here.
            switch (msg.what) {
                case 1001: {
                    removePendingItems();
                    // Reports the checked count again, which is zero unless rows were checked
                    // after deleteSelected cleared the selection.
                    notifyCheckedCount();
                }
                break;
                case 1002: {
                    // msg.obj holds the server result code, or -1 when no answer came back.
                    ErrorCodeToast.showErrorCode(activity, (int) msg.obj);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onBindViewHolder(@NonNull PlayHistoryViewHolder holder, int position) {

        ElementContentInfo item = items.get(position);
        if (item.hPosterPad.isEmpty()) {

        }
        ImageLoader.getInstance().loadImageWithResource(holder.posterView, item.hPosterPad, R.drawable.default_hor_poster, activity);
        holder.nameView.setText(item.name);
        // A missing duration or progress counts as 0, which leads to no percentage being shown.
        long duration = TextUtils.isEmpty(item.duration) ? 0 : Long.parseLong(item.duration);
        long playProgress = TextUtils.isEmpty(item.playProgress) ? 0 : Long.parseLong(item.playProgress);
        if (item.isLock)
            ViewVisibility.show(holder.lockIcon);
        else
            ViewVisibility.hide(holder.lockIcon);

        // Percent is progress times 100 over duration, in whatever unit both share. For example,
        // 450 of 1800 gives 25%. Values above 100 are capped. Anything under 1% truncates to 0 and
        // shows no progress.
        ViewVisibility.hide(holder.playIcon);
        holder.progressView.setText("");
        if (duration != 0 && playProgress > 0) {
            int progress = (int) ((playProgress * 100) / duration);
            if (0 != progress) {
                if (progress > 100)
                    progress = 100;
                ViewVisibility.show(holder.playIcon);
                holder.progressView.setText(progress + "%");
            }
        } else {
            ViewVisibility.hide(holder.playIcon);
        }
        updateCheckState(holder);
        holder.itemView.setId(position);
        holder.checkButton.setTag(position);
        // The listener keeps the position from this bind. Toggling a box ends select-all mode;
        // checking adds the position and unchecking removes it, then the box and the count message
        // are refreshed.
        holder.checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllMode = false;
                if (selectedPositions.contains(position)) {
                    allChecked = false;
                    removeSelectedPosition(position);

                } else {
                    allChecked = true;
                    selectedPositions.add(position);
                }
                updateCheckState(holder);
                notifyCheckedCount();
            }
        });

    }

    /**
     * Finds the index that holds this value and removes by that index; passing the int position
     * straight to remove would remove by index, not by value.
     */
    private void removeSelectedPosition(int position) {
        int removePosition = -1;
        for (int i = 0; i < selectedPositions.size(); i++) {
            if (selectedPositions.get(i) == position) {
                removePosition = i;
            }
        }

        if (removePosition != -1) {
            selectedPositions.remove(removePosition);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull PlayHistoryViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            holder.itemView.setId(position);
            holder.checkButton.setTag(position);
            updateCheckState(holder);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onClick(View v) {
        // In edit mode a row click does nothing, so only the check box changes the selection.
        if (!editMode) {
            ElementContentInfo content = items.get(v.getId());
            ActivityLauncher.startWithPlayProgress(activity, VodDetailsActivity.class, content.contentId, content.playProgress, content.playSort);
        }
    }

    public void replaceItems(ArrayList<ElementContentInfo> items) {
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Checks every row, storing positions 0 to n-1 (for three items: 0, 1, 2), and switches to
     * delete-all mode.
     */
    public void selectAll() {
        allChecked = true;
        selectAllMode = true;
        selectedPositions.clear();
        for (int i = 0; i < items.size(); i++) {
            selectedPositions.add(i);
        }
        notifyItemRangeChanged(0, items.size(), 1);
        notifyCheckedCount();
    }

    public void deleteSelected() {
        // With nothing checked there is no request and no change of state.
        if (selectedPositions.isEmpty())
            return;
        pendingDeleteItems.clear();
        String assetIds = "";
        // Builds a comma-separated id string in selection order: rows checked at positions 2 then
        // 0 give the assetId of row 2, a comma, then the assetId of row 0.
        for (int i = 0; i < selectedPositions.size(); i++) {
            ElementContentInfo item = items.get(selectedPositions.get(i));
            pendingDeleteItems.add(item);
            if (assetIds.isEmpty()) {
                assetIds = item.assetId;
            } else {
                assetIds += "," + item.assetId;
            }
        }
        // Select-all mode deletes the whole history with one call instead of sending every id.
        if (selectAllMode)
            deleteAllHistory();
        else
            deleteHistory(assetIds);
        // The selection is cleared at once, before the server answers; the pending copy is what
        // the 1001 message later removes.
        allChecked = false;
        selectedPositions.clear();
    }

    /**
     * Removal uses List.removeAll, which matches items by equals; all rows are then rebound.
     */
    private void removePendingItems() {
        if (pendingDeleteItems.size() > 0) {
            items.removeAll(pendingDeleteItems);
            pendingDeleteItems.clear();
        }
        notifyDataSetChanged();
    }

    // reports the number of checked items to the owner's handler
    private void notifyCheckedCount() {
        // The count travels as an Integer in obj under what 105.
        Message msg = new Message();
        msg.obj = selectedPositions.size();
        msg.what = 105;
        messageHandler.sendMessage(msg);
    }

    /**
     * Runs on a new executor for each call. If handleErrorCode returns true, nothing further
     * happens. Code 0 posts 1001. Any other code, or no answer (shown as -1), replaces a
     * still-queued 1002 and shows after one second, so only the latest failure is shown.
     */
    private void deleteAllHistory() {
        ExecutorService executorService = Executors.newCachedThreadPool();
        if (pendingDeleteItems.size() <= 0)
            return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                APIXMediaRecord api = new APIXMediaRecord();
                // This blocking call runs on the worker thread, so its result reaches the list
                // only through uiHandler messages.
                ReturnDefaultElement returnDefaultElement = api.deleteAllPlayHistory("vod");
                if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                } else if (null != returnDefaultElement && returnDefaultElement.resultCode == 0) {
                    uiHandler.sendEmptyMessage(1001);
                } else {
                    uiHandler.removeMessages(1002);
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = returnDefaultElement == null ? -1 : returnDefaultElement.resultCode;
                    uiHandler.sendMessageDelayed(msg, 1000);
                }
            }
        });
    }

    /**
     * Same flow as deleteAllHistory, but deletes only the rows named in assetIds; results go
     * through the same 1001 and 1002 messages.
     */
    private void deleteHistory(final String assetIds) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        if (pendingDeleteItems.size() <= 0)
            return;
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                APIXMediaRecord api = new APIXMediaRecord();
                ReturnDefaultElement returnDefaultElement = api.deletePlayHistory("vod", assetIds);
                if (returnDefaultElement != null && ErrorDialogHandler.handleErrorCode(activity, returnDefaultElement.resultCode)) {
                } else if (null != returnDefaultElement && returnDefaultElement.resultCode == 0) {
                    uiHandler.sendEmptyMessage(1001);
                } else {
                    uiHandler.removeMessages(1002);
                    Message msg = new Message();
                    msg.what = 1002;
                    msg.obj = returnDefaultElement == null ? -1 : returnDefaultElement.resultCode;
                    uiHandler.sendMessageDelayed(msg, 1000);
                }
            }
        });
    }

    /**
     * Rebinds all rows with a payload so check boxes appear or vanish; leaving edit mode also
     * clears the selection and reports zero checked.
     */
    public void setEditMode(boolean isShow) {
        this.editMode = isShow;
        notifyItemRangeChanged(0, items.size(), 1);
        if (!isShow) {
            allChecked = false;
            selectedPositions.clear();
            notifyCheckedCount();
        }
    }

    /**
     * The box is shown only in edit mode, checked when the row is selected.
     */
    private void updateCheckState(PlayHistoryAdapter.PlayHistoryViewHolder holder) {
        if (editMode) {
            ViewVisibility.show(holder.checkButton);
            // Uses the holder's current adapter position, so the box matches selectedPositions
            // during both full and partial binds.
            holder.checkButton.setBackgroundResource(selectedPositions.contains(holder.getAdapterPosition()) ? R.mipmap.favorite_selected : R.mipmap.favorite_un_selected);
        } else {
            ViewVisibility.hide(holder.checkButton);
        }
    }

    class PlayHistoryViewHolder extends RecyclerView.ViewHolder {
        ImageView posterView;
        TextView nameView;
        ImageView checkButton;
        ImageView lockIcon;
        TextView progressView;
        ImageView playIcon;

        PlayHistoryViewHolder(View view) {
            super(view);
            ScreenUtils.scaleLayout(view);
            posterView = (ImageView) view.findViewById(R.id.play_history_poster);
            checkButton = (ImageView) view.findViewById(R.id.play_history_check_btn);
            lockIcon = (ImageView) view.findViewById(R.id.lock);
            nameView = (TextView) view.findViewById(R.id.play_history_name);
            progressView = (TextView) view.findViewById(R.id.play_history_play_progress);
            playIcon = (ImageView) view.findViewById(R.id.play_icon);
        }
    }

}
