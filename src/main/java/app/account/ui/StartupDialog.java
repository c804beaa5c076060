/*
 * Runs the launch screen. On the first launch it shows five swipeable posters. On later launches
 * it shows an ad image with a skippable countdown, and it closes itself if the image does not
 * arrive in time. onShow calls loadStartup, which picks the path from the first-open flag, and all
 * timed steps are messages to one Handler, so the Timer thread and the image callback only post
 * work to it. A background query stores the ad poster and duration in AppSettings, where a later
 * loadStartup reads them. Dismissal clears the handler, stops the timer, calls the callback and
 * sets the static dismissed flag.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import dialog.BaseDialog;
import app.ui.adapter.PosterPagerAdapter;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ErrorDialogHandler;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.acpi.APIXMediaBase;
import com.tellato.xmedia.elements.ElementStartAnnimationInfo;
import com.tellato.xmedia.elements.ReturnDefaultElement;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StartupDialog extends BaseDialog {
    /**
     * Set on the first-open path; imageTarget then leaves the ad image and the countdown alone.
     */
    private boolean showPosters = false;
    private boolean cancelled = false;
    /**
     * Seconds left on the ad countdown, seeded from the stored duration and decremented by message
     * 4.
     */
    private int countDown = 0;
    /**
     * Seconds spent waiting for the ad image, counted by message 5.
     */
    private int idleSeconds = 0;

    private StartupCallback callback;

    private View defaultLayout;
    private ImageView defaultIcon;
    private View countDownLayout;
    private TextView timeText;
    private View firstOpenLayout;
    private ViewPager posterPager;
    private ImageView firstSpot;
    private ImageView secondSpot;
    private ImageView threeSpot;
    private ImageView fourSpot;
    private ImageView fiveSpot;

    private Timer countDownTimer;

    /**
     * Static, so it is shared by every instance and stays true once any startup dialog has been
     * dismissed.
     */
    public static boolean dismissed;

    public StartupDialog(Activity activity, boolean cancelable, int layoutId) {
        super(activity, cancelable, layoutId);

        bindViews();
    }

    /**
     * Ticks start one second after scheduling and repeat every second on the Timer's own thread,
     * and each tick only posts message 4. The handler field is copied into a local first, because
     * dismissal sets the field to null; a tick after dismissal then posts nothing.
     */
    private void startCountDown() {
        ViewVisibility.show(countDownLayout);

        countDownTimer = new Timer();
        countDownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler h = handler;
                if (h != null) {
                    h.sendEmptyMessage(4);
                }
            }
        }, 1000, 1000);
    }

    /**
     * Every exit path in this class (countdown end, skip tap, idle timeout, last-poster swipe,
     * message 1) ends here.
     */
    private void finishStartup() {
        AppSettings.getInstance().getVodDuration();
        dismiss();
    }

    // 1: close, 2: show first-open posters, 4: countdown tick, 5: wait for the ad image, 6: load
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    finishStartup();
                    break;
                case 2:
                    ViewVisibility.hide(defaultLayout);
                    ViewVisibility.show(firstOpenLayout);
                    ArrayList<Integer> array = new ArrayList<>();
                    array.add(R.mipmap.mob_poster_0);
                    array.add(R.mipmap.mob_poster_1);
                    array.add(R.mipmap.mob_poster_2);
                    array.add(R.mipmap.mob_poster_3);
                    array.add(R.mipmap.mob_poster_4);
                    posterPager.setAdapter(new PosterPagerAdapter(array, activity));
                    break;
                // Example: with a duration of 3, imageTarget shows 3, the next two ticks show 2
                // and 1, and the third tick reaches 0. That tick cancels the timer and finishes,
                // about three seconds after the image appeared.
                case 4:
                    countDown--;
                    if (countDown > 0) {
                        timeText.setText("" + countDown);
                    } else {
                        countDown = 0;
                        countDownTimer.cancel();
                        finishStartup();
                    }
                    break;
                // Message 5 reposts itself every second. The first one arrives without delay and
                // counts 1, so the sixth, about five seconds later, makes idleSeconds 6 and
                // finishes, unless imageTarget has removed the pending message first.
                case 5:
                    if (cancelled) {
                        handler.removeMessages(5);
                        break;
                    }
                    idleSeconds++;
                    if (idleSeconds > 5) {
                        finishStartup();
                    } else {
                        handler.sendEmptyMessageDelayed(5, 1000);
                    }
                    break;
                case 6:
                    loadStartup();
                default:
            }
        }
    };

    /**
     * The callback's onSuccess runs first, before either path is chosen. On a first launch the
     * flag is cleared at once, so the posters appear only once. Otherwise the idle wait starts,
     * the countdown is seeded from the stored duration, and the stored ad poster is loaded into
     * the default icon with imageTarget as the callback.
     */
    private void loadStartup() {
        if (callback != null) {
            callback.onSuccess();
        }

        AppSettings settings = AppSettings.getInstance();
        if (settings.isFirstOpen()) {
            showPosters = true;
            settings.setFirstOpen(false);

            handler.sendEmptyMessage(2);
        } else {
            handler.sendEmptyMessage(5);
            countDown = settings.getDuration();

            ImageLoader.getInstance().loadImageWithCallback(defaultIcon, settings.getAdPoster(), imageTarget, activity);
        }

        // Runs on both paths, and its result refreshes the stored ad poster and duration.
        new QueryAnimationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the idle wait as soon as any image is ready. It starts the ad image and the
     * countdown only on the ad path, and only while the handler is non-null, that is, before
     * dismissal.
     */
    private SimpleTarget<Drawable> imageTarget = new SimpleTarget<Drawable>() {
        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            if (handler != null) {
                handler.removeMessages(5);
            }
            defaultIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

            if (!showPosters && handler != null) {
                defaultIcon.setImageDrawable(resource);
                defaultIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                timeText.setText("" + countDown);
                startCountDown();
            }
        }
    };

    public void bindViews() {
        defaultLayout = dialog.findViewById(R.id.main_default_layout);
        defaultIcon = dialog.findViewById(R.id.main_default_icon);
        countDownLayout = dialog.findViewById(R.id.main_count_down_layout);
        // Tapping the countdown area skips the rest of the ad by stopping the timer and finishing
        // at once.
        countDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countDownTimer.cancel();
                finishStartup();
            }
        });
        timeText = dialog.findViewById(R.id.main_time);

        firstOpenLayout = dialog.findViewById(R.id.main_first_open_layout);
        firstSpot = dialog.findViewById(R.id.main_first_spot);
        secondSpot = dialog.findViewById(R.id.main_second_spot);
        threeSpot = dialog.findViewById(R.id.main_three_spot);
        fourSpot = dialog.findViewById(R.id.main_four_spot);
        fiveSpot = dialog.findViewById(R.id.main_five_spot);
        posterPager = dialog.findViewById(R.id.main_poster_viewpager);
        posterPager.addOnPageChangeListener(pageListener);
        // Clears every pending message and nulls the handler, so late Timer ticks, image callbacks
        // and the idle wait stop acting. The callback is called here without a null check, so
        // setCallback must be called before the dialog can be dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handler.removeCallbacksAndMessages(null);
                handler = null;

                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }

                callback.onDismissed();
                dismissed = true;
            }
        });

        // A back press on key down finishes the whole activity; returning false still lets the
        // dialog handle the key itself.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    activity.finish();
                }

                return false;
            }
        });
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        // Holds the position from the previous scroll callback. It is updated after the check, so
        // arriving on page 4 from page 3 does not close the dialog, but a later zero-offset
        // callback on page 4 does.
        private int previousPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // swiping on past the last poster closes the dialog
            if (previousPosition == 4 && positionOffset == 0f && positionOffsetPixels == 0) {
                finishStartup();
            }
            previousPosition = position;
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // The spot indicators update when a swipe starts settling. Pages 0 to 3 select their
            // own spot and reset the others, and the shared line below resets the fifth spot.
            if (state == ViewPager.SCROLL_STATE_SETTLING) {
                int currentPosition = posterPager.getCurrentItem();
                switch (currentPosition) {
                    case 0:
                        firstSpot.setBackgroundResource(R.mipmap.main_selected_spot);
                        secondSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        threeSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fourSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        break;
                    case 1:
                        secondSpot.setBackgroundResource(R.mipmap.main_selected_spot);
                        firstSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        threeSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fourSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        break;
                    case 2:
                        threeSpot.setBackgroundResource(R.mipmap.main_selected_spot);
                        secondSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        firstSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fourSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        break;
                    case 3:
                        threeSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        secondSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        firstSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fourSpot.setBackgroundResource(R.mipmap.main_selected_spot);
                        break;
                    // Any other page, in practice page 4, selects the fifth spot and returns
                    // early, so the line below does not reset that spot.
                    default:
                        threeSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        secondSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        firstSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fourSpot.setBackgroundResource(R.mipmap.main_normal_spot);
                        fiveSpot.setBackgroundResource(R.mipmap.main_selected_spot);
                        return;

                }
                fiveSpot.setBackgroundResource(R.mipmap.main_normal_spot);
            }
        }
    };

    public StartupDialog setCallback(StartupCallback callback) {
        this.callback = callback;

        return this;
    }

    @Override
    public void onShow() {
        super.onShow();

        loadStartup();
    }

    public interface StartupCallback {
        void onSuccess();

        void onDismissed();
    }

    /**
     * Fetches the startup ad settings from the server off the main thread.
     */
    private class QueryAnimationTask extends AsyncTask<Void, Void, ReturnDefaultElement> {
        @Override
        protected ReturnDefaultElement doInBackground(Void... params) {
            APIXMediaBase apixMediaBase = new APIXMediaBase();
            ReturnDefaultElement ret = apixMediaBase.queryStartAnnimation();

            return ret;
        }

        @Override
        protected void onPostExecute(ReturnDefaultElement result) {
            // When the error handler reports the result code as handled, nothing is stored.
            if (result != null && ErrorDialogHandler.handleErrorCode(activity, result.resultCode)) {
                return;
            }

            if (result != null && result.animation != null) {
                ElementStartAnnimationInfo animationInfo = result.animation;
                if (animationInfo != null) {
                    AppSettings.getInstance().setAdPoster(animationInfo.url);
                    AppSettings.getInstance().setDuration(animationInfo.duration);
                    // The url and duration are stored even when the url is empty, so a later
                    // launch reads the empty poster; only the image load here is skipped.
                    if (animationInfo.url == null || animationInfo.url.isEmpty()) {
                        return;
                    }
                    // On the first-open path the image is loaded now. Through imageTarget this
                    // only cancels the idle wait and sets the scale type, because showPosters is
                    // true.
                    if (showPosters) {
                        ImageLoader.getInstance().loadImageWithCallback(defaultIcon, animationInfo.url, imageTarget, activity);
                    }
                    super.onPostExecute(result);
                }
            }
        }
    }
}
