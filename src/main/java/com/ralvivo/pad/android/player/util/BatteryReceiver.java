/*
 * Converts the level and scale extras of a received broadcast into a percentage and shows the
 * matching battery icon on the ImageView given to the constructor.
 */
package com.ralvivo.pad.android.player.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;

public class BatteryReceiver extends BroadcastReceiver {

    private ImageView batteryIcon;

    public BatteryReceiver(ImageView batteryIcon) {
        this.batteryIcon = batteryIcon;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // With no extras there is nothing to read, so the icon keeps whatever image it already
        // had.
        if (bundle == null) {
            return;
        }

        // 获得当前电量
        int level = bundle.getInt("level");
        // 获得总电量
        int scale = bundle.getInt("scale");

        // Integer division truncates, so level 37 with scale 100 gives 37, and level 149 with
        // scale 1000 gives 14.
        int battery = level * 100 / scale;
        // Each band is centred on its icon's step. Values from 15 to 24 pick the 20 icon, 37 falls
        // below 45 and picks the 40 icon, and 95 or more picks the full icon.
        if (battery < 15) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_10);
        } else if (battery < 25) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_20);
        } else if (battery < 35) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_30);
        } else if (battery < 45) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_40);
        } else if (battery < 55) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_50);
        } else if (battery < 65) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_60);
        } else if (battery < 75) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_70);
        } else if (battery < 85) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_80);
        } else if (battery < 95) {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery_90);
        } else {
            batteryIcon.setImageResource(R.mipmap.video_ic_action_battery);
        }
    }
}
