/*
 * Shows a dialog whose two buttons fetch the privacy policy or terms of service address through
 * LegalInfoLoader and open it in WebActivity under the matching title. A click starts the frame
 * animation on loadingImage; both callbacks, on success or failure, send MSG_HIDE_LOADING to the
 * handler, which stops the animation on the thread that created the dialog. An empty address stops
 * the animation without opening anything. The dialog is listed in DialogManager while resumed.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.WebActivity;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.FrameAnimationUtils;
import com.ralvivo.pad.android.utils.LegalInfoLoader;
import com.ralvivo.pad.android.utils.LegalInfoLoader.LegalInfoCallback;

import dialog.BaseDialog;

public class TermsView extends BaseDialog {
	private View termsButton;
	private View privacyButton;
	private ImageView loadingImage;
	private static int MSG_HIDE_LOADING = 1000;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_HIDE_LOADING) {
				FrameAnimationUtils.stopFrameAnimation(loadingImage);
			}
		}
	};

	/**
	 * Used by the terms button; loading stops before the empty check, so the animation ends even
	 * when no page opens.
	 */
	private LegalInfoCallback termsCallback = new LegalInfoCallback() {
		@Override
		public void onSuccess(final String data) {
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
			if (!data.isEmpty()) {
				ActivityLauncher.startWithUrl(activity, WebActivity.class, data,
						activity.getString(R.string.me_terms_of_service), true);
			}
		}

		@Override
		public void onFailure() {
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
		}
	};

	/**
	 * Same as termsCallback, but the page is titled with the privacy policy string.
	 */
	private LegalInfoCallback privacyCallback = new LegalInfoCallback() {
		@Override
		public void onSuccess(final String data) {
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
			if (!data.isEmpty()) {
				ActivityLauncher.startWithUrl(activity, WebActivity.class, data,
						activity.getString(R.string.me_privacy_policy), true);
			}
		}

		@Override
		public void onFailure() {
			handler.sendEmptyMessage(MSG_HIDE_LOADING);
		}
	};

	public TermsView(Activity activity, boolean dim, int layoutID) {
		super(activity, dim, layoutID);
		initViews();
	}

	@Override
	public void onPause() {
		DialogManager.getInstance().removeDialog(TermsView.class.getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		DialogManager.getInstance().addDialog(TermsView.class.getName(), dialog);
	}

	public void initViews() {
		privacyButton = dialog.findViewById(R.id.terms_privacy_policy);
		termsButton = dialog.findViewById(R.id.terms_terms);
		loadingImage = (ImageView) dialog.findViewById(R.id.loading_view);
		privacyButton.setOnClickListener(this);
		termsButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Started before the switch, so stopping it depends on the loader calling back with
		// success or failure.
		FrameAnimationUtils.startFrameAnimation(loadingImage);
		switch (v.getId()) {
		case R.id.terms_privacy_policy:
			LegalInfoLoader.loadPrivacyRules(privacyCallback);
			break;
		case R.id.terms_terms:
			LegalInfoLoader.loadTermsOfService(termsCallback);
			break;
		}
		super.onClick(v);
	}
}
