/*
 * Shows one notification passed in through the launching Intent. initViews looks up the text
 * views, and initData then fills the title, date and body from the extra. Fields set in initViews
 * are read in initData, so initViews must run first.
 */
package com.ralvivo.pad.android.activity;

import android.view.View;
import android.widget.TextView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.elements.ElementSMSInfo;

public class NotificationDetailsActivity extends BaseActivity {
    private TextView timeView;
    private TextView contentView;
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notification_details;
    }

    @Override
    protected void initData() {
        // A missing or absent "sms_info" extra yields null, and the views then keep whatever the
        // layout gives them.
        ElementSMSInfo smsInfo = (ElementSMSInfo) getIntent().getSerializableExtra("sms_info");
        if (smsInfo == null) {
            return;
        }
        Logger.logDebug("TAN", "initData=>" + smsInfo.toString());
        titleView.setText(smsInfo.title);
        // Only the calendar date is shown, with no time of day.
        timeView.setText(DateUtils.formatMillis(Long.valueOf(smsInfo.createTime), "yyyy-MM-dd"));
        contentView.setText(smsInfo.content);
    }

    @Override
    protected void initListeners() {
    }

    @Override
    protected void initViews() {
        applyBackground();
        titleView = (TextView) findViewById(R.id.notification_title);
        TextView notification_title = (TextView) findViewById(R.id.title);
        TextView notification_type = (TextView) findViewById(R.id.notification_type);
        timeView = (TextView) findViewById(R.id.notification_time);
        contentView = (TextView) findViewById(R.id.notification_content);
    }

    @Override
    public void onClick(View view) {
    }
}
