/*
 * Shows either a web page or a raw HTML string, chosen by extras of the launching Intent, in a
 * WebView under a title bar. JavaScript and DOM storage are enabled, and an object named "Android"
 * lets the page call backToApp to close the activity. For URLs, links with a non-http scheme are
 * handed to other apps through ACTION_VIEW, an install dialog appears when that fails, and SSL
 * errors cancel the load.
 */
package com.ralvivo.pad.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.account.ui.InstallAppDialog;

import com.ralvivo.pad.android.R;

public class WebActivity extends BaseActivity {

	private WebView webView;
	private TextView txt;
	private String content;
	private String title;
	private boolean isUrl;
	private InstallAppDialog installDialog;

	public class WebAppInterface {
		@JavascriptInterface
		@SuppressLint("JavascriptInterface")
		public void backToApp() {
			finish();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_web_layout;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initData() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WebAppInterface(), "Android");
		webView.getSettings().setDomStorageEnabled(true);

		if (isUrl)
			loadUrlWithHandling();
		else
			loadHtmlContent();
	}

	private void loadUrlWithHandling() {
		webView.loadUrl(content);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A link with a non-http scheme hides the WebView and opens an ACTION_VIEW intent.
				// If starting it throws, for example because no app handles the link, the install
				// dialog is shown instead.
				if (shouldLaunchExternally(url)) {
					try {
						webView.setVisibility(View.GONE);
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);
						overridePendingTransition(0, 0);
					} catch (Exception e) {
						// no app can handle the link
						installDialog = new InstallAppDialog(WebActivity.this,
								false, R.layout.me_install_app_dialog_layout);
						installDialog
								.setListener(new InstallAppDialog.InstallAppListener() {
								});
						installDialog.show();
					}
				} else {
					WebView.HitTestResult result = view.getHitTestResult();
					// An http(s) link is loaded directly only when the WebView has no hit-test
					// result for it.
					if (!TextUtils.isEmpty(url) && result == null)
						view.loadUrl(url);
				}
				// Always returns false, so the WebView also continues its own handling of the URL.
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the request, so the page does not load.
				handler.cancel();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// When a non-http URL still finishes loading, the view steps back to the previous
				// page and shows itself again after the hide done above.
				if (shouldLaunchExternally(url)) {
					webView.goBack();
					webView.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	boolean shouldLaunchExternally(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();

		// any non-http scheme is handed to another app
		if (scheme != null && !scheme.startsWith("http")) {
			return true;
		}
		return false;
	}

	private void loadHtmlContent() {
		webView.setWebViewClient(new WebViewClient());
		// The string is rendered as UTF-8 HTML with no base URL.
		webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
	}

	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

	}

	@Override
	protected void initViews() {
		applyBackground();
		isPackageInstalled("mn.slide.khaanbank");
		// The "contentId" extra holds a URL or an HTML body, depending on the boolean "url" extra.
		content = getIntent().getExtras().getString("contentId");
		isUrl = getIntent().getExtras().getBoolean("url");
		title = getIntent().getExtras().getString("title");
		webView = (WebView) findViewById(R.id.web);
		txt = (TextView) findViewById(R.id.web_title);
		txt.setText(title);

	}

	@Override
	protected void initListeners() {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView's history, and only leaves the activity when there
		// is no earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
