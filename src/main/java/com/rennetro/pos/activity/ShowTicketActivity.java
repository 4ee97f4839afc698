/*
 * Shows a transaction's electronic ticket in a WebView. onCreate reads "logNo" and "date" from the
 * extras and builds the ticket address from AppConfig.host and logNo. It loads that address with
 * JavaScript enabled and ShowTicketWebViewClient attached, and the back key walks the page history
 * first. sendTicket asks whether to send the ticket and leaves the send and don't-send actions to
 * two listeners, each given this activity.
 */
package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rennetro.pos.util.ResourceUtil;

import org.json.JSONObject;

public class ShowTicketActivity extends Activity {

	private WebView webView;
	private TextView titleText;
	private JSONObject ticketJson = new JSONObject();
	String logNo;
	String date;

	ProgressDialog loadingDialog;

	public void back(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		// 覆盖此方法后，webview可以后退
		if (webView.canGoBack())
			webView.goBack();
		else
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// Both keys are put by ResultOfDealActivity's onClick; the extras bundle must be present.
		logNo = extras.getString("logNo");
		date = extras.getString("date");

		this.setContentView(ResourceUtil.getResourceId(this, "layout",
				"layout_show_ticket_activity"));
		titleText = (TextView) findViewById(ResourceUtil.getResourceId(this, "id",
				"faq_title"));

		webView = (WebView) findViewById(ResourceUtil.getResourceId(this, "id", "webview"));
		webView.getSettings().setJavaScriptEnabled(true);

		// 加载需要显示的网页
		String ticketUrl = "http://" + AppConfig.host("203.0.113.10") + ":30002/services/rs/mobile/mobileServer/199009/"
				+ logNo;
		webView.loadUrl(ticketUrl);
		// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
		webView.setWebViewClient(new ShowTicketWebViewClient(this));
	}

	/**
	 * The dialog itself only shows the question; what each button does lies in the listener it is
	 * given.
	 */
	public void sendTicket(View v) {
		AlertDialog.Builder sendDialog = new AlertDialog.Builder(this);
		sendDialog.setTitle("提示");
		sendDialog.setMessage("是否需要发送电子小票?");
		sendDialog.setPositiveButton("发送",
				new ShowTicketPhoneDialogListener(this));
		sendDialog.setNegativeButton("不发送", new ShowTicketCancelListener(this));
		sendDialog.show();
	}

}
