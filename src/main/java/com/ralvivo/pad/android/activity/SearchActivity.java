/*
 * Runs a search screen with two controllers that share one view area. The normal controller shows
 * the starting view and the search history, and the result controller runs searches and shows the
 * hits. Every text change and every message 1 hides the normal view, hands its search state to the
 * result controller and searches the current keyword. Clearing the input resets the results and
 * brings the normal view back. Pending messages are dropped on destroy so that no search starts
 * after the screen is gone.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.Logger;

import app.account.ui.ConfirmDialog;
import search.SearchNormalController;
import search.SearchResultController;

public class SearchActivity extends BaseActivity {

    private ImageView deleteHistoryButton;
    private EditText searchInput;
    private SearchNormalController normalController;
    private SearchResultController resultController;

    /**
     * Holds the latest keyword, written by the key listener, the text watcher and message 1.
     */
    private String keyword;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String keyword_temp;
            switch (msg.what) {
                case 1:
                    // The controllers hold this Handler and can send a keyword in obj. The Enter
                    // key sends no obj, so the keyword already read in onKey is searched.
                    keyword_temp = (String) msg.obj;
                    if (keyword_temp != null)
                        keyword = keyword_temp;

                    // Setting the text also fires the TextWatcher below, which runs its own search
                    // for the same keyword.
                    searchInput.setText(keyword);
                    normalController.hide();
                    resultController.setSearchState(normalController.getSearchState());
                    resultController.search(keyword);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_layout;
    }

    @Override
    protected void initData() {
        normalController.show();
    }

    @Override
    protected void initListeners() {
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // The keyword is read on every key event, including key-down.
                keyword = searchInput.getText().toString();
                Logger.logDebug("init", keyword);
                if (event.getAction() == KeyEvent.ACTION_UP) {

                    Logger.logDebug("ACTION_UP", "" + keyCode);
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            // Enter on empty input is consumed without searching. Other keys
                            // return false so that the EditText still handles them.
                            if (keyword.isEmpty()) {
                                return true;
                            }
                            handler.sendEmptyMessage(1);
                            return true;
                    }
                }
                return false;
            }
        });
        deleteHistoryButton.setOnClickListener(this::showDeleteHistoryDialog);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                keyword = s.toString();
                normalController.hide();
                resultController.setSearchState(normalController.getSearchState());
                resultController.search(keyword);
                // Emptying the input still runs a search with an empty keyword first, then resets
                // the results and shows the normal view again.
                if (searchInput.getText().length() == 0) {
                    resultController.reset();

                    normalController.show();
                }

            }
        });
    }

    private void showDeleteHistoryDialog(View v) {
        // Confirming the dialog clears the history through the normal controller.
        ConfirmDialog delDialog = new ConfirmDialog(this, false, R.layout.search_delete_history_layout);
        delDialog.setListener(this::clearSearchHistory);
        delDialog.show();
    }

    private void clearSearchHistory() {
        normalController.clearHistory();
    }

    @Override
    protected void initViews() {
        applyBackground();
        searchInput = (EditText) findViewById(R.id.search);
        deleteHistoryButton = (ImageView) findViewById(R.id.delete_history);
        // Both controllers get the Handler that carries message 1 back to this activity.
        normalController = new SearchNormalController(this, findViewById(R.id.search_normal_item), handler);
        resultController = new SearchResultController(findViewById(R.id.search_result_item), this, handler);
        ImageView loadingView = (ImageView) findViewById(R.id.loading_view);
        resultController.setLoadingView(loadingView);

        // The back view is the only view registered with this, so onClick always closes the
        // screen.
        findViewById(R.id.search_back).setOnClickListener(this);
    }

    public void setDeleteButtonVisible(boolean show) {
        deleteHistoryButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Passing null removes every pending message and callback, including a queued search.
            handler.removeCallbacksAndMessages(null);
        }
        if (resultController != null) {
            resultController.reset();
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

}
