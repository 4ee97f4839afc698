/*
 * Shows server-hosted help, FAQ or message-center content in a WebView with JavaScript enabled. It
 * reads the "type", "code" and "smalltype" extras. For code "300626", the title is the FAQ title
 * when type and smalltype are both "0" and the help title otherwise, and the request JSON carries
 * HELPTYPE, SMALLTYPE and AGENCYTYPE "1". Any other code shows the message-center title and sends
 * an empty JSON object. The page is fetched by a POST to the mobileServer path on port 30002 of
 * AppConfig.host, and FaqWebViewClient handles the WebView. The back key walks the web history
 * before it leaves the screen.
 */
package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennetro.pos.util.ResourceUtil;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends Activity {

	private String helpType;
	private String serviceCode;
	private String smallType;
	private WebView webView;
	private TextView titleView;
	private JSONObject params = new JSONObject();

	ProgressDialog progressDialog;

	public void back(View view) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// Pressing back steps through pages opened inside the WebView first, and only closes the
		// activity when there is no history left.
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extras and "code" must be present, because serviceCode is dereferenced below. "type"
		// and "smalltype" are needed only when the code is "300626".
		Bundle bundle = getIntent().getExtras();
		helpType = bundle.getString("type");
		serviceCode = bundle.getString("code");
		smallType = bundle.getString("smalltype");
		this.setContentView(ResourceUtil.getResourceId(this, "layout", "faq"));

		titleView = (TextView) findViewById(ResourceUtil.getResourceId(this,
				"id", "faq_title"));
		webView = (WebView) findViewById(ResourceUtil.getResourceId(this, "id",
				"webview"));

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		if (serviceCode.equals("300626")) {
			if (helpType.equals("0") && smallType.equals("0")) {
				titleView.setText("常见问题");
			} else {
				titleView.setText("帮助");
			}
			try {
				params.put("HELPTYPE", helpType);
				params.put("SMALLTYPE", smallType);
				params.put("AGENCYTYPE", "1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			titleView.setText("消息中心");
		}

		// The body is sent as form-style text; for a code other than "300626" it reads
		// "code=<code>&content={}".
		String postparms = "code=" + serviceCode + "&content="
				+ params.toString();
		webView.postUrl(
				"http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer",
				EncodingUtils.getBytes(postparms, "BASE64"));
		webView.setWebViewClient(new FaqWebViewClient(this));

	}
}
