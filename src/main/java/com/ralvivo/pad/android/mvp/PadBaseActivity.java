/*
 * Base screen for the app's activities, forcing landscape and re-asserting it from accelerometer
 * readings. onCreate applies the saved language, sets the layout, makes the status bar
 * transparent, registers the screen with ActivityStack, calls the subclass hooks, then starts the
 * sensor listener. The listener posts readings to orientationHandler, which switches back to
 * sensor landscape when the angle falls in a sideways range. onPause and onResume unregister and
 * re-register that listener, and onResume also records the screen as ActivityStack's current
 * activity.
 */
package com.ralvivo.pad.android.mvp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.mvp.view.BaseXActivity;
import com.ralvivo.pad.android.utils.ActivityStack;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.LanguageUtils;

import presenter.Presenter;
import sensor.OrientationSensorListener;
import statusbar.StatusBarHelper;

@SuppressLint("SourceLockedOrientationActivity")
public abstract class PadBaseActivity<P extends Presenter> extends BaseXActivity<P> implements View.OnClickListener {

    public StatusBarHelper navigationBar;
    private SensorManager sensorManager;
    private Sensor sensor;
    private OrientationSensorListener orientationListener;
    public Activity activity;

    // Keeps the screen in sensor landscape when the device is turned to either side
    @SuppressLint("HandlerLeak")
    protected Handler orientationHandler = new Handler() {
        @SuppressLint("SourceLockedOrientationActivity")
        @Override
        public void handleMessage(Message msg) {
            // Only messages with what 23 are handled; arg1 carries the angle in degrees.
            if (msg.what == 23) {
                int orientation = msg.arg1;
                // Bounds are exclusive: 90 or 270 matches and re-applies sensor landscape, while
                // 45, 135, 0 or 180 leave the orientation untouched.
                if ((orientation > 45 && orientation < 135) || (orientation > 225 && orientation < 315)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageUtils.applyLanguage(this, AppSettings.getInstance().getLanguage());
        // A brought-to-front launch made a second copy of a screen whose task already runs: it
        // finishes with only the language applied. No layout is set and nothing is registered,
        // and sensorManager stays null, so onPause and onResume skip the sensor.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        // Window features must be requested before setContentView, which comes next.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        setContentView(getLayoutId());
        setTransparentStatusBar();
        // Pairs with finishActivity in onDestroy.
        ActivityStack.getInstance().addActivity(this);
        // Subclass hooks run in this fixed order, after the layout exists, so listeners, views and
        // data can reference inflated views.
        initListeners();
        initView();
        initData();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // 初始化传感器，监听方向变化
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer feeds OrientationSensorListener, which reports angles back through
        // orientationHandler on the UI thread.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        orientationListener = new OrientationSensorListener(orientationHandler);
        sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    protected abstract int getLayoutId();

    protected abstract void initData();

    protected abstract void initView();

    protected abstract void initListeners();

    public void setTransparentStatusBar() {
        // Lollipop and later draw content under a transparent status bar; older versions fall back
        // to a tinted bar from StatusBarHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            applyNavigationBar();
        }
    }

    public void applyNavigationBar() {
        setTranslucentStatus(true);
        navigationBar = new StatusBarHelper(this);
        navigationBar.setStatusBarTintEnabled(true);
        navigationBar.setStatusBarTintResource(R.drawable.nav_gradient_bg);
    }

    /**
     * With on true the translucent-status bit is set, with false it is cleared; translucent
     * navigation is added in both cases.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        win.setAttributes(winParams);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context applies the saved language before any resources are loaded;
        // onCreate applies it again afterwards.
        super.attachBaseContext(LanguageUtils.wrapContext(newBase, AppSettings.getInstance().getLanguage()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this screen from ActivityStack when it is destroyed, matching the add in
        // onCreate.
        ActivityStack.getInstance().finishActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(sensorManager != null) {
            sensorManager.unregisterListener(orientationListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityStack.getInstance();
        // Makes this the shared current activity each time it comes to the foreground.
        ActivityStack.currentActivity = this;
        if(sensorManager != null) {
            sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

}
