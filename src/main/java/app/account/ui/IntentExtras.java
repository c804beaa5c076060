/*
 * Loads the account's messages from the server once and lists them, each row showing the title and
 * a yyyy-MM-dd date and opening the detail screen on tap. One ArrayList is shared with the
 * adapter; MessagesTask fills it in onPostExecute on the main thread and then notifies the
 * adapter. Showing the dialog calls prepare, and the task field stops a second load for the same
 * dialog instance.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.NotificationDetailsActivity;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.tellato.xmedia.acpi.APIXMediaSMS;
import com.tellato.xmedia.elements.ElementSMSInfo;
import com.tellato.xmedia.elements.ReturnMessageElement;

import java.util.ArrayList;

import app.ui.base.BaseAdapter;
import app.ui.base.RecyclerViewHolder;
import dialog.BaseDialog;

/**
 * The notifications dialog (me_notifications_layout): the account's messages, newest first, each
 * opening NotificationDetailsActivity with the message under "sms_info". It also names the extras
 * that open HomeActivity on the live tab: CinemaActivity writes them as IS_LIVE/CHANNEL_ID and
 * HomeActivity reads them as EXTRA_LIVE_FLAG/EXTRA_LIVE_CHANNEL_ID, so both names hold one key.
 */
public class IntentExtras extends BaseDialog {
    public static final String EXTRA_LIVE_FLAG = "is_live";
    public static final String EXTRA_LIVE_CHANNEL_ID = "live_channel_id";
    public static final String IS_LIVE = EXTRA_LIVE_FLAG;
    public static final String CHANNEL_ID = EXTRA_LIVE_CHANNEL_ID;

    /**
     * Filled only by MessagesTask; new messages are appended, never replacing earlier ones.
     */
    private final ArrayList<ElementSMSInfo> messages = new ArrayList<>();
    private final BaseAdapter<ElementSMSInfo> adapter;
    private final ImageView loadingView;
    private MessagesTask task;

    public IntentExtras(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);
        loadingView = view.findViewById(R.id.loading_view);
        RecyclerView list = view.findViewById(R.id.notification_rv_content);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new BaseAdapter<ElementSMSInfo>(activity, R.layout.me_notification_item, messages) {
            @Override
            protected void convert(RecyclerViewHolder holder, ElementSMSInfo item, int position) {
                holder.setText(R.id.notification_title, item.title)
                        .setText(R.id.notification_time, DateUtils.formatMillis(Long.parseLong(item.createTime), "yyyy-MM-dd"))
                        .setItemClickListener(v -> activity.startActivity(
                                new Intent(activity, NotificationDetailsActivity.class).putExtra("sms_info", item)));
            }
        };
        list.setAdapter(adapter);
    }

    /** Starts loading the messages, once per dialog. */
    @Override
    public void prepare() {
        // task is set before running and never reset, so a failed load is not retried by showing
        // this dialog again.
        if (task == null) {
            FrameAnimationUtils.startFrameAnimation(loadingView);
            task = new MessagesTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        prepare();
    }

    private class MessagesTask extends AsyncTask<Void, Void, ReturnMessageElement> {
        @Override
        protected ReturnMessageElement doInBackground(Void... voids) {
            return new APIXMediaSMS().getMessages();
        }

        @Override
        protected void onPostExecute(ReturnMessageElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            // A code the handler takes on leaves the list empty and skips the toast.
            if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }
            if (result.resultCode != 0) {
                ErrorCodeToast.showErrorCode(activity, result.resultCode);
                return;
            }
            messages.addAll(result.messages);
            // notifyDataSetChanged is needed because the adapter holds the same list that was just
            // changed.
            adapter.notifyDataSetChanged();
        }
    }
}
