/*
 * Builds an account menu whose rows depend on whether AppSettings reports the user as active. When
 * active, the sign-in/sign-up row and its divider are hidden and eleven entries are listed;
 * otherwise the row is shown and only help, terms and settings are listed. Every rebuild goes
 * through menuHandler message 1, which is posted from onResume and from a ChannelScheduleState
 * event flagged isPendingUpdate; the same handler is handed to the adapter. Views are bound and
 * the EventBus subscription is made in onActivityCreated and dropped in onDestroy. Sign-in and
 * sign-up clicks are throttled, and sign-up first needs the terms to be accepted.
 */
package app.ui.menu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.LoginActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ChannelScheduleState;
import com.ralvivo.pad.android.utils.RateLimiter;
import com.ralvivo.pad.android.utils.ViewVisibility;

import app.account.ui.MeAdapter;
import app.account.ui.SignUpDialog;
import app.account.ui.TermsWebView;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;

public class MeFragment extends Fragment implements View.OnClickListener{
    private View rootView;

    private View notSignInItem;
    private View emptyLine;

    private TextView signInButton,signUpButton;
    private RecyclerView contentRecycler;

    /**
     * Reused on every rebuild: cleared and refilled in place, and on the first build this same
     * list is given to the adapter.
     */
    private ArrayList<MeAdapter.MenuItem> menuItems;
    private MeAdapter menuAdapter;

    private SignUpDialog signUpDialog;

    /**
     * Passed to RateLimiter.isTooFrequent on each click with a 1000 ms window, so both sign
     * buttons share one throttle.
     */
    private long[] lastClickTimes = new long[2];

    @SuppressLint("HandlerLeak")
    private Handler menuHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // isActive is read when the message is handled, not when it is sent, so the newest
            // sign-in state decides the rows.
            if(msg.what == 1){
                boolean isActive = AppSettings.getInstance().isActive();
                setupMenuItems(isActive);
            }
        }
    };

    /**
     * Rebuilds the rows for the given state; needs bindViews to have run first, since it uses
     * notSignInItem, emptyLine and contentRecycler.
     */
    private void setupMenuItems(boolean isActive) {
        if(isActive) {
            ViewVisibility.hide(notSignInItem);
            ViewVisibility.hide(emptyLine);
        }
        else {
            ViewVisibility.show(notSignInItem);
            ViewVisibility.show(emptyLine);
        }

        if(menuItems == null) {
            menuItems = new ArrayList<>();
        }
        menuItems.clear();

        // A new layout manager is set on every rebuild.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contentRecycler.setLayoutManager(linearLayoutManager);

        // The third argument differs for each entry; list order, not that number, sets row order,
        // so the cinema entry with 11 shows fourth.
        if(isActive) {
            MeAdapter.MenuItem meAccount = new MeAdapter.MenuItem(getString(R.string.me_account), R.mipmap.me_user, 1);
            menuItems.add(meAccount);

            MeAdapter.MenuItem meFavorites = new MeAdapter.MenuItem(getString(R.string.me_favorites), R.mipmap.me_setting_favorites, 2);
            menuItems.add(meFavorites);

            MeAdapter.MenuItem meDownloads = new MeAdapter.MenuItem(getString(R.string.drawerlayout_my_downloads), R.mipmap.me_downloads, 3);
            menuItems.add(meDownloads);

            MeAdapter.MenuItem meCinema = new MeAdapter.MenuItem(getString(R.string.drawerlayout_my_cinema), R.mipmap.me_voo_cinema, 11);
            menuItems.add(meCinema);

            MeAdapter.MenuItem meSubscription = new MeAdapter.MenuItem(getString(R.string.me_subscription), R.mipmap.me_subscription, 4);
            menuItems.add(meSubscription);

            MeAdapter.MenuItem meTransaction = new MeAdapter.MenuItem(getString(R.string.me_transaction), R.mipmap.me_transaction_history, 5);
            menuItems.add(meTransaction);

            MeAdapter.MenuItem meRedeemCode = new MeAdapter.MenuItem(getString(R.string.me_redeem_code), R.mipmap.me_redeem_code, 6);
            menuItems.add(meRedeemCode);

            MeAdapter.MenuItem meHelp = new MeAdapter.MenuItem(getString(R.string.me_help), R.mipmap.me_help, 7);
            menuItems.add(meHelp);

            MeAdapter.MenuItem meTerm = new MeAdapter.MenuItem(getString(R.string.me_term), R.mipmap.me_terms, 8);
            menuItems.add(meTerm);

            MeAdapter.MenuItem meSettings = new MeAdapter.MenuItem(getString(R.string.me_settings), R.mipmap.me_settings, 9);
            menuItems.add(meSettings);

            MeAdapter.MenuItem meSignOut = new MeAdapter.MenuItem(getString(R.string.me_sign_out), R.mipmap.me_sign_out, 10);
            menuItems.add(meSignOut);
        }
        else {
            // Signed-out users get the last three signed-in entries with the same numbers 7, 8 and
            // 9.
            MeAdapter.MenuItem meHelp = new MeAdapter.MenuItem(getString(R.string.me_help), R.mipmap.me_help, 7);
            menuItems.add(meHelp);

            MeAdapter.MenuItem meTerm = new MeAdapter.MenuItem(getString(R.string.me_term), R.mipmap.me_terms, 8);
            menuItems.add(meTerm);

            MeAdapter.MenuItem meSettings = new MeAdapter.MenuItem(getString(R.string.me_settings), R.mipmap.me_settings, 9);
            menuItems.add(meSettings);
        }

        // The adapter is made once; later rebuilds push the refilled list, and reattach the
        // adapter if the recycler holds a different one.
        if(menuAdapter == null) {
            menuAdapter = new MeAdapter(getActivity(), R.layout.me_setting_content_item, menuItems);
            contentRecycler.setAdapter(menuAdapter);
            menuAdapter.setHandler(menuHandler);
        }
        else {
            if(contentRecycler.getAdapter() != menuAdapter)
                contentRecycler.setAdapter(menuAdapter);
            menuAdapter.updateItems(menuItems);
        }
    }

    private void bindViews() {
        notSignInItem = rootView.findViewById(R.id.me_not_sign_in_item);
        emptyLine = rootView.findViewById(R.id.me_empty_line);
        signInButton = (TextView)rootView.findViewById(R.id.sign_in_btn);
        signUpButton = (TextView)rootView.findViewById(R.id.sign_up_btn);
        contentRecycler = (RecyclerView)rootView.findViewById(R.id.me_setting_content);

        signInButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        // The check keeps a second onActivityCreated from registering again, which EventBus
        // rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Any id other than sign_in_btn opens the sign-up dialog; the only other caller id is
     * sign_up_btn.
     */
    private void handleSignAction(int id) {
        if (id == R.id.sign_in_btn) {
            ActivityLauncher.start(getActivity(), LoginActivity.class);
        } else {
            if (signUpDialog != null) {
                signUpDialog = null;
            }
            // A fresh dialog is built for each sign-up request instead of reusing the previous
            // one.
            signUpDialog = new SignUpDialog(getActivity(), true, R.layout.me_sign_up_layout);
            signUpDialog.onShow();
        }
    }

    @SuppressWarnings("unused")
    public static MeFragment newInstance(int menuId){
        MeFragment f = new MeFragment();
        Bundle b = new Bundle();
        b.putInt("menu_id",menuId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Delivered on the main thread, so the handler post and the adapter refresh happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(ChannelScheduleState state){
        if(state == null){
            return;
        }
        if(state.isPendingUpdate){
            menuHandler.sendEmptyMessage(1);
        }
        // A favorite change only redraws the current rows; it does not rebuild the list.
        if(state.isFavorite && menuAdapter != null){
            menuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on each resume picks up a sign-in or sign-out made in another screen.
        menuHandler.sendEmptyMessage(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because rootView is only set in onCreateView. The EventBus
        // registration made here is undone in onDestroy.
        bindViews();
    }

    @Override
    public void onClick(View v) {
        // Final because the terms listener below captures it.
        final int id = v.getId();
        // A true result from isTooFrequent ends the click with no action.
        if(RateLimiter.isTooFrequent(lastClickTimes,1000))
            return;

        if (id == R.id.sign_in_btn) {
            handleSignAction(id);
        } else {
            // Sign-up, unlike sign-in, waits for the terms: onAgree continues to handleSignAction
            // and onDisagree does nothing.
            boolean isUserAgreeTerm = AppSettings.getInstance().isUserAgreeTerms();
            if (!isUserAgreeTerm) {
                TermsWebView termsWebView = new TermsWebView(getActivity(), true, R.layout.me_terms_tip_layout);
                termsWebView.setTermListener(new TermsWebView.TermListener() {
                    @Override
                    public void onAgree() {
                        handleSignAction(id);
                    }

                    @Override
                    public void onDisagree() {
                    }
                });
                termsWebView.onResume();
            } else
                handleSignAction(id);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int menuId;
        if(getArguments() != null){
            // Reads the argument set by newInstance; it is absent when the fragment was built
            // without it.
            menuId = getArguments().getInt("menu_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        rootView = inflater.inflate(R.layout.fragment_me, container, false);
        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in bindViews; the check covers the case where it never
        // happened.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
}
