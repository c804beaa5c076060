/*
 * Lets the user pick one item to redeem against a ticket. The ticket and the candidate items come
 * in through the launching Intent and are shown in a five-column grid. Tapping submit sends the
 * ticket and the chosen item's content id to the server on a background task. A success toast then
 * closes the screen, and an error code is shown as a dialog or a toast.
 */
package com.ralvivo.pad.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.ErrorCodeToast;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.requester.XMediaProductImp;

import java.util.ArrayList;
import java.util.List;

import app.ui.adapter.RedeemChooseAdapter;

public class RedeemChooseActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private RedeemChooseAdapter adapter;
    private List<ElementContentInfo> contents;
    private ImageView loadingView;
    private String ticket;
    private TextView submitButton;

    /**
     * Stays true while a request is in flight, so repeated taps send only one request.
     */
    private boolean submitting = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_redeem_choose;
    }

    @Override
    protected void initViews() {
        contents = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        loadingView = (ImageView) findViewById(R.id.loading_view);
        submitButton = (TextView) findViewById(R.id.submit);
        // Submit is the only view registered here, so every onClick call comes from it.
        submitButton.setOnClickListener(this);
        adapter = new RedeemChooseAdapter(RedeemChooseActivity.this, contents);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListeners() {
    }

    @Override
    public void onClick(View v) {
        int selected = adapter.getSelectedPosition();
        // A negative position means nothing is selected, and the tap is ignored.
        if (selected < 0) {
            return;
        }
        if (submitting) {
            return;
        }
        submitting = true;
        FrameAnimationUtils.startFrameAnimation(loadingView);
        // Parameter 0 is the ticket and parameter 1 is the content id; doInBackground reads them
        // in that order.
        new RedeemTask().execute(ticket, contents.get(selected).contentId);
    }

    private class RedeemTask extends AsyncTask<String, Void, ReturnDefaultElement> {

        @Override
        protected ReturnDefaultElement doInBackground(String... param) {
            XMediaProductImp product = new XMediaProductImp();
            ReturnDefaultElement result = product.queryRedeemCodeProduct(param[0], param[1]);
            return result;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            FrameAnimationUtils.stopFrameAnimation(loadingView);
            // Cleared first so that every outcome, a null result included, allows another submit.
            submitting = false;
            if (result != null) {
                // An error that the dialog handler takes over also closes any open dialogs and
                // leaves the screen open.
                if (ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                    DialogManager.getInstance().dismissAll();
                    return;
                }
            }
            if (result != null) {
                if (result.resultCode != 0) {
                    ErrorCodeToast.showErrorCode(activity, result.resultCode);
                    submitting = false;
                    return;
                }
            }
            // Only result code 0 counts as success; it shows the exchange message and closes this
            // screen.
            if (result != null && result.resultCode == 0) {
                DialogManager.getInstance().dismissAll();
                String message = activity.getString(R.string.me_exchange_success_msg);
                ToastHelper.showToast(message, activity);
                submitting = false;
                finish();
            }
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // contents and adapter are created in initViews, and they must exist before the Intent's
        // items are added below.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ticket = intent.getStringExtra("ticket");
        // Items are added into the list the adapter already holds, so notifyDataSetChanged is
        // enough to show them.
        contents.addAll((ArrayList) intent.getSerializableExtra("contents"));
        adapter.notifyDataSetChanged();
    }
}
