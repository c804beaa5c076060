/*
 * Shared base for the app's screens: it wraps the context in the saved language, builds the screen
 * in a fixed order and registers it with ActivityStack. onCreate drops the title bar, inflates the
 * layout from getLayoutId, then calls initViews, initListeners and initData in that order. This
 * lets subclasses rely on their views existing when listeners are attached and data is loaded. It
 * then wires an optional back view, makes the status bar transparent and locks the screen to
 * sensor landscape. onResume reapplies the chosen background and marks this screen as current, and
 * onDestroy hands it back to ActivityStack.
 */
package com.ralvivo.pad.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.receiver.HomeKeyReceiver;
import com.ralvivo.pad.android.utils.ActivityStack;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.LanguageUtils;
import com.zhy.autolayout.AutoLayoutActivity;

import statusbar.StatusBarHelper;

public abstract class BaseActivity extends AutoLayoutActivity implements View.OnClickListener {

    public Activity activity;
    protected boolean enabled = true;

    public StatusBarHelper statusBarHelper;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so resources looked up through this context already resolve in the
        // saved language.
        AppSettings settings = AppSettings.getInstance();
        super.attachBaseContext(LanguageUtils.wrapContext(newBase, settings.getLanguage()));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the saved language to the activity itself as well as to the wrapped base
        // context.
        LanguageUtils.applyLanguage(this, AppSettings.getInstance().getLanguage());

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = this;
        setContentView(getLayoutId());
        ActivityStack.getInstance().addActivity(this);
        // Subclass hooks run in this order, so initListeners and initData can use the views found
        // in initViews.
        initViews();
        initListeners();
        initData();
        setupBackButton();
        setupStatusBar();

        // 默认横向显示
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public BaseActivity() {
        // 该 Handler 未被保存
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 23:
                        int orientation = msg.arg1;
                        if ((orientation > 45 && orientation < 135)
                                || (orientation > 225 && orientation < 315)) {
                            BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Finishes the screen when a view with id back is present; layouts without one are left
     * untouched.
     */
    private void setupBackButton() {
        View backView = findViewById(R.id.back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 返回操作
                    BaseActivity.this.finish();
                }
            });
        }
    }

    /**
     * Sets or clears the translucent status flag in the window attributes and writes them back;
     * the translucent navigation flag is added in both cases.
     */
    private void setTranslucentStatus(boolean isTranslucent) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int bis = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        if (isTranslucent) {
            layoutParams.flags |= bis;
        } else {
            layoutParams.flags &= ~bis;
        }
        window.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setAttributes(layoutParams);
    }

    /**
     * On Lollipop and later the content is laid out under a transparent status bar. Older versions
     * fall back to the translucent flag plus a tinted view, so statusBarHelper stays null on newer
     * devices.
     */
    public void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            setupStatusBarCompat();
        }
    }

    public void setupStatusBarCompat() {
        //透明状态栏
        setTranslucentStatus(true);
        //显示一个系统栏的管理器
        statusBarHelper = new StatusBarHelper(this);
        statusBarHelper.setStatusBarTintEnabled(true);
        statusBarHelper.setStatusBarTintResource(R.drawable.nav_gradient_bg);
    }

    /**
     * 获取布局文件ID
     */
    protected abstract int getLayoutId();

    /**
     * 初始化view
     */
    protected abstract void initViews();

    /**
     * 初始化监听
     */
    protected abstract void initListeners();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * Background setting 1, 2 or 3 picks one of three images for root_view. Any other value leaves
     * the layout's own background, and screens without root_view are skipped.
     */
    public void applyBackground() {
        View contentView = findViewById(R.id.root_view);
        if (contentView == null) {
            return;
        }
        AppSettings settings = AppSettings.getInstance();
        int background = settings.getBackgroundColor();

        switch (background) {
            case 1:
                contentView.setBackgroundResource(R.mipmap.mobi_bg);
                break;
            case 2:
                contentView.setBackgroundResource(R.mipmap.mobi_bg2);
                break;
            case 3:
                contentView.setBackgroundResource(R.mipmap.mobi_bg3);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Done on each resume so a background changed on another screen shows when returning here.
        applyBackground();

        // 清除状态
        HomeKeyReceiver.homeKeyPressed = false;

        // 记录当前活动屏幕
        ActivityStack.getInstance().currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().finishActivity(this);
    }
}
