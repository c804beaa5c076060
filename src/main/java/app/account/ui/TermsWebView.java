/*
 * Shows the terms of service in a WebView with agree, disagree and back buttons. Each onResume
 * asks LegalInfoLoader for the terms address; a non-empty result is sent as a Message to the
 * handler, which loads it through loadUrl on the thread that created the dialog. Agreeing stores
 * consent in AppSettings and then calls the TermListener, disagreeing only calls it, and back only
 * dismisses. setTermListener must be called before agree or disagree can be clicked, because
 * termListener is used without a null check.
 */
package app.account.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DialogManager;
import com.ralvivo.pad.android.utils.LegalInfoLoader;
import com.ralvivo.pad.android.utils.LegalInfoLoader.LegalInfoCallback;

import dialog.BaseDialog;

public class TermsWebView extends BaseDialog {
	private WebView webView;
	private View backButton;
	private TermListener termListener;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Treats every message's obj as the URL string and ignores what, so each message sent here
		// must carry a String.
		@Override
		public void handleMessage(Message msg) {
			loadUrl((String)msg.obj);
		}
	};

	private LegalInfoCallback callback = new LegalInfoCallback() {
		@Override
		public void onSuccess(final String data) {
			if (!data.isEmpty()) {
				Message msg = new Message();
				msg.what = 200;
				msg.obj = data;
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onFailure() {
		}
	};

	/**
	 * Each call starts the load, then sets zoom support and installs a new WebViewClient.
	 */
	private void loadUrl(String url){
		webView.loadUrl(url);
		WebSettings ws = webView.getSettings();
		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            	//default error processing method is cancel();
	            handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the link here keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
	}

	public TermsWebView(Activity activity, boolean dim, int layoutID) {
		super(activity, dim, layoutID);
		initViews();
	}

	@Override
	public void onPause() {
		DialogManager.getInstance().removeDialog(TermsWebView.class.getName());
	}

	@Override
	public void onResume() {
		super.onResume();
		LegalInfoLoader.loadTermsOfService(callback);
		DialogManager.getInstance().addDialog(TermsWebView.class.getName(), dialog);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void initViews() {
		setupWindow();
		webView = (WebView) dialog.findViewById(R.id.web);
		backButton = dialog.findViewById(R.id.back);
		backButton.setOnClickListener(this);
		dialog.findViewById(R.id.terms_disagree).setOnClickListener(this);
		dialog.findViewById(R.id.terms_agree).setOnClickListener(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back:
			dismiss();
			break;
		case R.id.terms_agree:
			dismiss();
			// Consent is saved before onAgree runs, so the listener already sees it stored.
			AppSettings.getInstance().setUserAgreeTerms(true);
			termListener.onAgree();
			break;
		case R.id.terms_disagree:
			dismiss();
			termListener.onDisagree();
			break;
		}

		super.onClick(v);
	}
	public void setTermListener(TermListener listener){
		termListener = listener;
	}
	public interface TermListener{
		void onDisagree();
		void onAgree();
	}
}
