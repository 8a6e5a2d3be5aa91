/*
 * Shows a stop's content in a WebView, either a URL or an HTML fragment, over a background image
 * taken from the theme. initStopActivity reads "url", "title" and "html" intent extras, then scans
 * the stop's property set for content, colours and a keycode, and calls loadWebView only when a
 * URL or HTML was found. loadWebView loads the content and picks the background colour. Every link
 * tapped inside the page is handed to another app through startNextActivity instead of being
 * loaded in the WebView. On visioguide builds, losing window focus broadcasts a request to close
 * system dialogs.
 */
package com.aldenor.orpheodroidui.stop.html;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.managers.VisioguideManager;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.StringFormat;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class StopHTMLActivity extends StopActivity {
	private WebView mWebview;
	private ImageView mBackground;
	
	/**
	 * A non-null "url" or "url_android" property overwrites the intent extra; when set, the URL
	 * wins over html in loadWebView.
	 */
	String url;
	String title;
	/**
	 * Comes from the intent extra first; a description-like property fills it only while it is
	 * still null.
	 */
	String html;
	String bgColor = null;
	String textColor = "white";
	String keycode = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs only when all three hold: visioguide mode, the resource flag set, and focus just
		// lost.
		if (VisioguideManager.isVisioguide(this) && getResources().getBoolean(R.bool.visio_disable_power_button) && !hasFocus) {
			// Close every kind of system dialog
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mWebview != null) {
			mWebview.destroy();
		}
	}

	@Override
	public void resume() { }
	
	@Override
	public void pause() { }

	@Override
	public void onBackPressed() {
		// Unlike the action bar back button, hardware back ignores the WebView history and closes
		// the screen at once.
		if (mWebview != null) {
			mWebview.destroy();
		}
		finish();
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	protected void initStopActivity(Bundle savedInstanceState) {
		setContentView(R.layout.stop_html);

		// Steps back through the WebView history first and finishes only when no earlier page is
		// left.
		actionBar.setOnClickBackListener(v -> {
			if (mWebview != null && mWebview.canGoBack()) {
				mWebview.goBack();
			} else {
				finish();
			}
		});

		Intent intent = getIntent();
		if(intent != null && intent.getExtras() != null){
			if(intent.hasExtra("url")) {
				url = intent.getExtras().getString("url");
			}
			if(intent.hasExtra("title")){
				title = intent.getExtras().getString("title");
			}
			if(intent.hasExtra("html")){
				html = intent.getExtras().getString("html");
			}
		}

		mBackground = (ImageView) findViewById(R.id.stop_html_background_imageview);
		mWebview = (WebView) findViewById(R.id.stop_html_webview);
		// Every branch returns true, so a tapped link never loads in this WebView; only the first
		// load from loadWebView does.
		mWebview.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url.startsWith("http:") || url.startsWith("https:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startNextActivity(intent);

					return true;

				} else if(url.startsWith("tel:")){
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startNextActivity(intent);

					return true;

				} else if(url.startsWith("mailto:")){
					// The mailto link becomes an ACTION_SEND intent typed message/rfc822, with to,
					// body, subject and cc copied from the parsed link.
					MailTo mt = MailTo.parse(url);
					Intent i = new Intent(Intent.ACTION_SEND);
					i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_CC, mt.getCc());
					i.setType("message/rfc822");
					startNextActivity(i);
				}

				// Any other scheme, such as a file: link, is swallowed and nothing happens.
				return true;
			}
		});
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setBuiltInZoomControls(false);
		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		IDataPersistence dataPersistence = new DataFilesPersistence(this);

		if (ThemeManager.getInstance().getAssetUri("theme_html_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_html_bg_image"),
					new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(SourceDB source) {
							// A missing source leaves the layout's background image as it is; a
							// bitmap that fails to decode does the same.
							if (source == null) return;

							Bitmap bitmap = ImageFactory.createBitmapFromFilePath(StopHTMLActivity.this, source.getFilePath());
							if (bitmap != null) {
								mBackground.setImageBitmap(bitmap);
							}
						}
					});
		}

		// PropertySet
		if (mStop != null && mStop.getPropertySet() != null) {
			if(null != mStop.getPropertySet().getList()) {
				for (Property p : mStop.getPropertySet().getList()) {
					// Names match case-insensitively. Because html is filled only while null, an
					// intent "html" extra beats all properties, and otherwise the first matching
					// property in list order wins.
					if (p.getName().equalsIgnoreCase("html") || p.getName().equalsIgnoreCase("description") ||
							p.getName().equalsIgnoreCase("poi_description") ||
							p.getName().equalsIgnoreCase("audio_description") ||
							p.getName().equalsIgnoreCase("video_description") ||
							p.getName().equalsIgnoreCase("html_description")) {
						if (html == null) {
							html = p.getProperty();
						}
					}
					// A later duplicate overwrites an earlier one, so the last "poi_bg_color" in
					// the list is used.
					if (p.getName().equalsIgnoreCase("poi_bg_color")){
						bgColor = p.getProperty();
					}
					if (p.getName().equalsIgnoreCase("poi_text_color")) {
						textColor = p.getProperty();
					}
					if (p.getName().equalsIgnoreCase("keycode") ||
							p.getName().equalsIgnoreCase("poi_keycode")) {
						keycode = p.getProperty();
					}
					if (p.getName().equalsIgnoreCase("url") ||
							p.getName().equalsIgnoreCase("url_android")) {
						// A null value is skipped so it cannot clear a URL from the intent or an
						// earlier property.
						if (p.getProperty() != null) {
							url = p.getProperty();
						}
					}
				}
			}
		}

		if(url!=null||html!=null){
			loadWebView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Logs this screen to Firebase Analytics on each resume, using one string resource as both
		// screen name and class name.
		firebaseAnalytics.setCurrentScreen(this, getResources().getString(R.string.analytics_screen_poi_html), getResources().getString(R.string.analytics_screen_poi_html));
	}

	// Load html content in webview
	private void loadWebView(){
		String html_content = null;
		if(url!=null) {
			mWebview.loadUrl(url);
		}else{
			// The fragment is wrapped using the body text size and padding dimension resources.
			// The base URL points at the app's external files directory, so relative references in
			// the HTML resolve against files stored there.
			html_content = StringFormat.embbedHTMLString(html, this, R.dimen.textBody1,R.dimen.webviewPadding);
			mWebview.loadDataWithBaseURL("file://"+getExternalFilesDir(null), html_content, "text/html", "utf-8", null);
		}

		Integer parsedBgColor = TourMLManager.parseInteger(bgColor);
		if (parsedBgColor != null) {
			// poi_bg_color must be a decimal integer string. A value that does not parse, such as
			// "#FFFFFF" or an empty string, falls back to the theme colour.
			mWebview.setBackgroundColor(parsedBgColor);
		} else {

			// With no usable property colour, the theme colour is tried next and the app's html_bg
			// resource colour last.
			if (ThemeManager.getInstance().getProperty("theme_html_bg_color") != null) {
				mWebview.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_html_bg_color"));
			} else {
				mWebview.setBackgroundColor(getResources().getColor(R.color.html_bg));
			}
		}

		mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	private void startNextActivity(Intent intent){
		// resolveActivity returns null when no installed app can handle the intent; the tap is
		// then ignored instead of startActivity throwing.
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}
}
