package com.ralvivo.pad.android.player.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvivo.pad.android.R;

/**
 * The overlay the players lay over the video: an error, the mobile-data question, the rental or
 * buy offer, or the heartbeat stop. Its back button shows only in full-screen mode.
 */
public class PlayerStatusView extends FrameLayout {

    private final TextView mTitle;
    private final TextView mMessage;
    private final TextView mOk;
    private final TextView mCancel;
    private final View mBack;

    public PlayerStatusView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.player_status_view, this);
        mTitle = findViewById(R.id.status_title);
        mMessage = findViewById(R.id.status_message);
        mOk = findViewById(R.id.status_ok);
        mCancel = findViewById(R.id.status_cancel);
        mBack = findViewById(R.id.status_back);
    }

    /** Clears the overlay back to an empty, visible message. */
    public void reset() {
        show(null, "", null, null, null);
        setVisibility(VISIBLE);
    }

    public void showError(String message, boolean fullScreen) {
        show(null, message, null, null, null);
        mBack.setVisibility(fullScreen ? VISIBLE : GONE);
    }

    /** Asks before playing on mobile data: ok continues, cancel declines. */
    public void showNetMobileConfirm(String message, OnClickListener ok, OnClickListener cancel, boolean fullScreen) {
        show(null, message, getContext().getString(R.string.bt_continue), ok, cancel);
        mBack.setVisibility(fullScreen ? VISIBLE : GONE);
    }

    /** Offers the title for sale; buy opens the package choice. */
    public void showBuy(String title, String message, OnClickListener buy) {
        show(title, message, getContext().getString(R.string.buy), buy, null);
    }

    public void showHeart() {
        show(null, getContext().getString(R.string.player_heart_msg), null, null, null);
    }

    public void setBackClick(OnClickListener listener) {
        mBack.setOnClickListener(listener);
    }

    /** Full-screen mode: the back button shows. */
    public void showFullScreenMode() {
        mBack.setVisibility(VISIBLE);
    }

    /** Leaves full-screen mode: the back button hides, the message stays. */
    public void hide() {
        mBack.setVisibility(GONE);
    }

    public void setViewVisibility(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }

    private void show(String title, String message, String okText, OnClickListener ok, OnClickListener cancel) {
        mTitle.setText(title);
        mTitle.setVisibility(title == null ? GONE : VISIBLE);
        mMessage.setText(message);
        mOk.setText(okText);
        mOk.setOnClickListener(ok);
        mOk.setVisibility(ok == null ? GONE : VISIBLE);
        mCancel.setOnClickListener(cancel);
        mCancel.setVisibility(cancel == null ? GONE : VISIBLE);
    }
}
