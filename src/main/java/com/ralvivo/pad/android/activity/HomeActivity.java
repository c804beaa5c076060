package com.ralvivo.pad.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.auth.AuthViewModel;
import com.ralvivo.pad.android.mvp.PadBaseActivity;
import com.ralvivo.pad.android.pay.bean.SubscribeType;
import com.ralvivo.pad.android.player.live.LiveDetailVideoView;
import com.ralvivo.pad.android.player.live.LiveViewManager;
import com.ralvivo.pad.android.receiver.HomeLoginReceiver;
import com.ralvivo.pad.android.receiver.HomeMessageReceiver;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.NetworkChangeMonitor;
import com.ralvivo.pad.android.utils.ToastHelper;
import com.ralvivo.pad.android.utils.UserSession;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaProduct;
import com.tellato.xmedia.acpi.APIXMediaSMS;
import com.tellato.xmedia.elements.ElementMenuInfo;
import com.tellato.xmedia.elements.ElementSpecialInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;
import com.tellato.xmedia.elements.ReturnSMSElement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.ui.adapter.NavMenuAdapter;
import app.account.ui.HelpPage;
import app.account.ui.IntentExtras;
import app.account.ui.MessageCountPoller;
import app.account.ui.SettingsDialog;
import app.account.ui.StartupDialog;
import app.account.ui.SignInDialog;
import home.HomePresenter;
import home.HomePresenterImpl;
import home.HomeView;
import app.vod.detail.LoginDialog;
import message.ReadStatusHelper;
import preload.ContentPreloader;
import billing.PurchaseRecord;

public class HomeActivity extends PadBaseActivity<HomePresenter> implements HomeView {
    private ImageView logoView;//app图标
    private FrameLayout searchLayout;
    private ImageView notificationIcon;
    private ImageView historyIcon;
    private ImageView helpIcon;
    private ImageView settingsIcon;
    private NavMenuAdapter navAdapter;
    private ArrayList<ElementMenuInfo> menuList = new ArrayList<>();
    private RecyclerView navRecycler;
    private ImageView loadingView;
    private View netErrorLayout;
    private View errorRootView;
    private int menuRetryCount = 0; // 菜单重试次数
    private TextView netRefreshButton;
    private View netBackButton;
    private long lastBackPressTime;  // 上次按下物理返回的时间（毫秒）
    private TextView notificationNumber;  // 未读数量红点的控件
    private SettingsDialog settingsDialog;
    private HelpPage helpDialog;
    private SignInDialog meDialog;
    private LoginDialog notSignInPopup;
    private IntentExtras notificationsDialog;

    private HomeMessageReceiver messageReceiver;
    private HomeLoginReceiver loginReceiver;
    private int backgroundType;

    private UnreadMessageTask unreadTask; // 异步任务对象，用于「执行未读消息数量」的请求操作
    private String liveChannelId;

    @Override
    public void showSpecialInfo(ArrayList<ElementSpecialInfo> specials) {

    }

    public void applyBackground() {
        View root = findViewById(R.id.root_view);
        if (root == null) return;
        int type = AppSettings.getInstance().getBackgroundColor();
        switch (type) {
            case 3: root.setBackgroundResource(R.mipmap.mobi_bg3); break;
            case 2: root.setBackgroundResource(R.mipmap.mobi_bg2); break;
            case 1: root.setBackgroundResource(R.mipmap.mobi_bg);  break;
        }
    }

    public String getLiveChannelId() {
        return liveChannelId;
    }

    public void setLiveChannelId(String liveChannelId) {
        this.liveChannelId = liveChannelId;
    }

    @Override
    protected HomePresenter createPresenter() {
        return new HomePresenterImpl(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void initData() {
        if (NetworkChangeMonitor.getInstance().isConnected()) {
            if (StartupDialog.dismissed) {
                initAfterLogin();
            } else {
                showLaunchDialog();
            }
        }else {
            int type = AppSettings.getInstance().getBackgroundColor();
            switch (type) {
                case 3: errorRootView.setBackgroundResource(R.mipmap.mobi_bg3); break;
                case 2: errorRootView.setBackgroundResource(R.mipmap.mobi_bg2); break;
                case 1: errorRootView.setBackgroundResource(R.mipmap.mobi_bg);  break;
            }
            ArrayList<ElementMenuInfo> list = AppSettings.getHomeMenuData();
            if (!list.isEmpty()) {
                showMenuInfo(list);
            }
        }


    }

    @Override
    protected void initView() {
        searchLayout.setOnClickListener(this);
        notificationIcon.setOnClickListener(this);
        historyIcon.setOnClickListener(this);
        helpIcon.setOnClickListener(this);
        settingsIcon.setOnClickListener(this);
        netRefreshButton.setOnClickListener(this);
        netBackButton.setOnClickListener(this);
    }

    @Override
    protected void initListeners() {
        AuthViewModel authViewModel = new ViewModelProvider(this).get(AuthViewModel.class);
        authViewModel.offlineDownloadAuth();
        backgroundType = AppSettings.getInstance().getBackgroundColor();
        applyBackground();
        logoView = findViewById(R.id.iv_home_logo);
        searchLayout = findViewById(R.id.fl_home_search);
        notificationIcon = findViewById(R.id.iv_home_notification);
        historyIcon = findViewById(R.id.iv_home_history);
        helpIcon = findViewById(R.id.iv_home_help);
        settingsIcon = findViewById(R.id.iv_home_settings);
        notificationNumber = findViewById(R.id.iv_home_notification_number);
        navRecycler = findViewById(R.id.rv_nav_layout);
        loadingView = findViewById(R.id.loading_view);
        netErrorLayout = findViewById(R.id.net_error_layout);
        errorRootView = findViewById(R.id.error_root_view);
        netRefreshButton = findViewById(R.id.net_refresh);
        netBackButton = findViewById(R.id.net_back);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        navRecycler.setLayoutManager(layoutManager);
        messageReceiver = new HomeMessageReceiver();
        registerReceiver(messageReceiver, new IntentFilter("notification"));
        messageReceiver.setMessageListener(messageListener);

        loginReceiver = new HomeLoginReceiver();
        registerReceiver(loginReceiver, new IntentFilter("sign_in"));
        loginReceiver.setOnLoginListener(loginListener);

        if (AppSettings.getInstance().isPlayContinuously()) {
            MessageCountPoller.getInstance().start(this, new MainHandler(this));
            MessageCountPoller.getInstance().startPolling();
        }

        syncPurchases();
    }

    private HomeMessageReceiver.MessageListener messageListener = new HomeMessageReceiver.MessageListener() {
        @Override
        public void onUnreadCount(int count) {
            if (count > 0) {
                notificationNumber.setText(""+count);
                ViewVisibility.show(notificationNumber);
            } else {
                ViewVisibility.hide(notificationNumber);
            }
        }
    };

    private HomeLoginReceiver.LoginListener loginListener = new HomeLoginReceiver.LoginListener() {
        @Override
        public void onLogin() {
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    };

    /**
     * Shows the startup dialog: on success initializes the main content, on dismiss handles the launch intent.
     * 显示启动对话框：成功后初始化主界面内容，关闭时处理启动 Intent。
     */
    private void showLaunchDialog() {
        if (!StartupDialog.dismissed)
            new StartupDialog(this, false,R.layout.activity_main)
                .setCallback(new StartupDialog.StartupCallback() {
                 @Override
                 public void onDismissed() {
                     handleIntent(getIntent());
                 }
                 @Override
                 public void onSuccess() {
                     // 成功后初始化主界面内容
                     initAfterLogin();
                 }
             }).show();
    }
    private void showNotSignInDialog() {
        if (meDialog != null) meDialog = null;
        meDialog = new SignInDialog(activity, true, R.layout.me_not_sign_in_layout);
        meDialog.show();
    }
    private void showNotSignInPopup() {
        if (notSignInPopup != null) notSignInPopup = null;
        notSignInPopup = new LoginDialog(activity, true, R.layout.me_not_sign_in_layout, false);
        notSignInPopup.onReset();
    }

    private void initAfterLogin() {
        getPresenter().getMenuInfo();
        getPresenter().loadAppInfo();
        getPresenter().loadSpecialInfo();
        new MainHandler(this).postDelayed(new Runnable() {
            @Override
            public void run() {
                ContentPreloader.getInstance().preload();
            }
        }, 200);
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability =
                com.google.android.gms.common.GoogleApiAvailability.getInstance();

        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        if (resultCode != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            // Google Play Services 不可用或版本太低
            googleApiAvailability.makeGooglePlayServicesAvailable(this);
        }
        ReadStatusHelper.syncReadStatus();
    }


    /**
     * 展示菜单栏目信息
     * @param resultMenuGroups 菜单栏目信息
     */
    @Override
    public void showMenuInfo(final ArrayList<ElementMenuInfo> resultMenuGroups) {
        FrameAnimationUtils.stopFrameAnimation(loadingView);
        if (resultMenuGroups != null && resultMenuGroups.size() > 0) {
            menuRetryCount = 0;
            ViewVisibility.hide(netErrorLayout);
            menuList.clear();
            menuList.addAll(resultMenuGroups);
            navAdapter = new NavMenuAdapter(activity,R.layout.content_home_nav,menuList);
            navAdapter.setFragmentManager(getSupportFragmentManager());
            navAdapter.setOnLiveFragmentClickListener(new NavMenuAdapter.OnLiveFragmentClickListener() {
                @Override
                public void onLiveClick() {
                    showNotSignInPopup();
                }
            });
            navRecycler.setAdapter(navAdapter);
        } else {
            menuRetryCount++;
            if (menuRetryCount > 2) {
                UserSession.logoutUser();
            }
            initAfterLogin();
        }
        for (int i = 0; resultMenuGroups != null && i < resultMenuGroups.size(); i++) {
            if (resultMenuGroups.get(i).home == 1) {
                navAdapter.setSelectedIndex(i);
                break;
            }
        }
    }

    // ================= 物理按键事件 =================
    /**
     * 物理返回键：若直播播放器处于全屏则先退出全屏；否则两秒内连按两次返回键结束进程。
     */
    @Override
    public void onBackPressed() {
        LiveDetailVideoView videoPlayer = LiveViewManager.instance().getCurrentVideoPlayer();
        if (videoPlayer != null && videoPlayer.isFullScreen()) {
            videoPlayer.onBackPressed();
            return;
        }
        if ((System.currentTimeMillis() - lastBackPressTime) > 2000) {
            ToastHelper.showToast(getString(R.string.back), this);
            lastBackPressTime = System.currentTimeMillis();
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // ================= 点击事件 =================
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.fl_home_search:
                ActivityLauncher.start(activity, SearchActivity.class);
                break;
            case R.id.iv_home_notification:
                if (!AppSettings.getInstance().isActive()) {
                    showNotSignInDialog();
                    return;
                }
                if (notificationsDialog != null) notificationsDialog = null;
                notificationsDialog = new IntentExtras(activity, true, R.layout.me_notifications_layout);
                notificationsDialog.prepare();
                notificationsDialog.show();
                break;
            case R.id.iv_home_history:
                if (AppSettings.getInstance().isActive()) ActivityLauncher.start(this, PlayHistoryActivity.class);
                else showNotSignInDialog();
                break;
            case R.id.iv_home_help:
                if (helpDialog != null) helpDialog = null;
                helpDialog = new HelpPage(activity, true, R.layout.me_help_layout);
                helpDialog.show();
                break;
            case R.id.iv_home_settings:
                if (settingsDialog != null) settingsDialog = null;
                settingsDialog = new SettingsDialog(activity, true, R.layout.me_settings_layout);
                settingsDialog.show();
                break;
            case R.id.net_refresh:
                // 显示加载动画，并重新加载主页内容
                FrameAnimationUtils.startFrameAnimation(loadingView);
                HomeActivity.this.initAfterLogin();
                HomeActivity.this.showLaunchDialog();
                break;
            case R.id.net_back:
                // 未连接网络时，提供返回操作
                HomeActivity.this.finish();
                break;

        }
    }

    private static class MainHandler extends Handler {
        private final WeakReference<HomeActivity> activityRef;

        public MainHandler(HomeActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            HomeActivity activity = activityRef.get();
            if (activity == null) return;
            switch (msg.what) {

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止加载动画; there is none when a brought-to-front launch finished in onCreate
        if (loadingView != null) FrameAnimationUtils.stopFrameAnimation(loadingView);
        if (messageReceiver != null) unregisterReceiver(messageReceiver);
        if (loginReceiver != null) unregisterReceiver(loginReceiver);
        if (this.unreadTask != null && this.unreadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.unreadTask.cancel(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            boolean action = intent.getBooleanExtra(IntentExtras.EXTRA_LIVE_FLAG,false);
            if (action) {
                setLiveChannelId(intent.getStringExtra(IntentExtras.EXTRA_LIVE_CHANNEL_ID));
                if (navAdapter != null) navAdapter.selectByName("Live");
                return;
            }
        }
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        String extra = intent.getStringExtra("extra_str");
        if (TextUtils.isEmpty(extra)) {
            if (intent.getExtras() != null) {
                String type = intent.getStringExtra("type");
                String contentId = intent.getStringExtra("contentId");
                String sort = intent.getStringExtra("sort");
                String channelId = intent.getStringExtra("channelId");
                String scheduleId = intent.getStringExtra("scheduleId");
                String messageId = intent.getStringExtra("messageId");
                if (messageId != null && !messageId.isEmpty()) {
                    ReadStatusHelper.markRead(messageId);
                }
                if (type == null) {
                    return;
                }
                switch (type) {
                    case "vod" :
                        ActivityLauncher.startWithPlayProgress(this, VodDetailsActivity.class, contentId, "0", sort);
                        break;
                    case "live" :
                        setLiveChannelId(channelId);
                        if (navAdapter != null) navAdapter.selectByName("Live");
                        break;
                    case "subscription" :
                        ActivityLauncher.start(this, SubscriptionPortfolioActivity.class);
                        break;
                }
            }
        } else {
            if (extra.length()> 2) {
                String url = "https://web.uat.portal.example/email?" + extra.replace(", ", "&").substring(1).replace("}", "");
                Uri uri = Uri.parse(url);
                handleUri(uri);
            }
        }
    }
    private void handleUri(Uri uri) {
        try {
            String type = uri.getQueryParameter("type");
            String contentId = uri.getQueryParameter("contentId");
            String sort = uri.getQueryParameter("sort");
            String channelId = uri.getQueryParameter("channelId");
            String scheduleId = uri.getQueryParameter("scheduleId");
            String messageId = uri.getQueryParameter("messageId");
            if (messageId != null && !messageId.isEmpty()) {
                ReadStatusHelper.markRead(messageId);
            }
            if (type == null) {
                return;
            }
            switch (type) {
                case "home" :
                    // 首页，无操作
                    break;
                case "account" :
                    // 账户，无操作
                    break;
                case "subscription" :
                    // 套餐详情
                    ActivityLauncher.start(this, SubscriptionPortfolioActivity.class);
                    break;
                case "vod" :
                    // 点播详情
                    ActivityLauncher.startWithPlayProgress(this, VodDetailsActivity.class, contentId, "0", sort);
                    break;
                case "live" :
                    // 直播
                    setLiveChannelId(channelId);
                    if (navAdapter != null) navAdapter.selectByName("Live");
                    break;
            }
        } catch (UnsupportedOperationException ignored) {
            // uri.getQueryParameter 对非层级（opaque）URI 会抛出此异常，捕获后忽略，不崩溃
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 不调用 super，不保存实例状态
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.unreadTask != null && this.unreadTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.unreadTask.cancel(true);
        }
        this.unreadTask = new UnreadMessageTask();
        this.unreadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        int type = AppSettings.getInstance().getBackgroundColor();
        if (backgroundType != type) {
            backgroundType = type;
            applyBackground();
        }

    }

    @Override
    public void showLogo(String logoUrl) {
        logoView.setBackground(null);
        ImageLoader.getInstance().loadImage(logoView,logoUrl, activity);
    }

    @Override
    public void showLoading(boolean show) {

    }
    // ================= 内部类：未读消息数量请求任务 =================
    /**
     * 异步任务类：主动查询未读消息数量，并在主线程中更新红点显示。
     */
    private class UnreadMessageTask extends AsyncTask<Void, Void, ReturnSMSElement> {
        @Override
        protected ReturnSMSElement doInBackground(Void... voids) {
            if (isCancelled()) return null;
            return new APIXMediaSMS().getUnReadMessagesNumber();
        }

        @Override
        protected void onPostExecute(ReturnSMSElement result) {
            if (result != null && ErrorDialogHandler.handleErrorCode(HomeActivity.this, result.resultCode)) {
                return;
            }
            if (result != null && !result.count.isEmpty()) {
                int unReadNumber = Integer.valueOf(result.count);
                if (unReadNumber > 0) {
                    notificationNumber.setText(""+unReadNumber);
                    ViewVisibility.show(notificationNumber);
                } else {
                    ViewVisibility.hide(notificationNumber);
                }
            }
        }
    }

    public void syncPurchases() {
        if (!AppSettings.getInstance().isActive()) return;
        AppSettings.getInstance();
        List<PurchaseRecord> records = AppSettings.getPurchases();
        for (int i = 0; i < records.size(); i++) {
            PurchaseRecord record = records.get(i);
            new PhonepayCallbackTask(record.getOrderId(), record).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class PhonepayCallbackTask extends AsyncTask<Void, Void, ReturnDefaultElement> {

        private String productCode;
        private PurchaseRecord purchaseRecord;

        public PhonepayCallbackTask(String productCode, PurchaseRecord purchaseRecord) {
            this.productCode = productCode;
            this.purchaseRecord = purchaseRecord;
        }


        @Override
        protected ReturnDefaultElement doInBackground(Void... voids) {

            int  up_down_degrade = 1;
            if (purchaseRecord.getSubscribeType() == SubscribeType.UPGRADE) {
                up_down_degrade = 1; // 升级
            } else if (purchaseRecord.getSubscribeType() == SubscribeType.DOWNGRADE) {
                up_down_degrade = 2; // 降级
            }

            APIXMediaProduct apiObject = new APIXMediaProduct();

            // 服务器确认支付结果
            String orderId = purchaseRecord.getPurchase().getOrderId();
            String transactionId = purchaseRecord.getPurchase().getPurchaseToken();


            return apiObject.queryPhonepayCallback(productCode,
                    orderId,
                    transactionId,
                    up_down_degrade);
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {

            if (result == null) return;

            if (result.resultCode != 0 && result.resultCode != 2010) {// 错误处理
                ToastHelper.showToast(result.description, HomeActivity.this);
            } else {
                AppSettings.getInstance();
                AppSettings.removePurchase(purchaseRecord);
                Logger.logError("HomeActivity", "服务器消耗商品" + purchaseRecord.getPurchase().getSkus().get(0) + "成功" + result.resultCode);
            }
            super.onPostExecute(result);
        }
    }


}
