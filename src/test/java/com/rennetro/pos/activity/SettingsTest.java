package com.rennetro.pos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.AppTest;
import com.rennetro.pos.SessionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J26 settings, J27 feedback, J28 share, J29 info pages. */
@Config(shadows = SettingsTest.PostingWebView.class)
public class SettingsTest extends AppTest {

	/** Robolectric's WebView keeps no posted page: this one keeps the address and body it was given. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		byte[] postedBody;

		@Implementation
		protected void postUrl(String url, byte[] body) {
			postedUrl = url;
			postedBody = body;
		}
	}

	private static final String PHONE = "13800138000";

	private static void login() throws Exception {
		server.addAccount(PHONE, "123456");
		SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveLogin(RuntimeEnvironment.getApplication(),
				PHONE, "123456");
	}

	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void clickDialog(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void installApp(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Posts what the FAQ screen's WebView was given to the stand-in, as the WebView would. */
	private static String postedPage(FaqActivity faq) throws Exception {
		PostingWebView web = Shadow.extract(view(faq, "webview"));
		HttpURLConnection c = (HttpURLConnection) new URL(web.postedUrl).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(web.postedBody);
		out.close();
		return read(c.getInputStream());
	}

	private static String read(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** J26: check version (199015) says up to date, offers an optional update, or forces one. */
	@Test
	public void checkVersionUpToDateOptionalAndForced() throws Exception {
		MoreSettingActivity settings = launch(MoreSettingActivity.class);
		clickText(settings, "检查更新");
		waitFor(() -> dialog() != null);
		assertEquals("新版本 2.0", shadowOf(dialog()).getMessage().toString());
		assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertTrue(requestsOf("199015").contains("\"VERSIONCODE\":\"1.0\""));

		server.minVersion = "1.5";
		AlertDialog optional = dialog();
		clickText(settings, "检查更新");
		waitFor(() -> dialog() != optional);
		assertEquals("版本更新", shadowOf(dialog()).getTitle().toString());
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionName = "2.0";
		AlertDialog forced = dialog();
		clickText(settings, "检查更新");
		waitFor(() -> dialog() != forced);
		assertEquals("当前版本已是最新", shadowOf(dialog()).getMessage().toString());
	}

	/** J26: the update APK is downloaded to storage with its progress; not being this app's package, it is not installed. */
	@Test
	public void updateDownloadsApkWithProgress() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ManageActivity manage = launch(ManageActivity.class);
		clickText(manage, "检查更新");
		waitFor(() -> dialog() != null);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> progress.getProgress() == 4);
		assertEquals(4, progress.getMax());
		File[] apks = Environment.getExternalStorageDirectory().listFiles((d, n) -> n.endsWith(".apk"));
		assertEquals(1, apks.length);
		assertEquals(4096, apks[0].length());
		waitFor(() -> !apks[0].exists());
		assertNull(nextStarted(manage));
	}

	/** J26: a failed update download closes the progress dialog and says so. */
	@Test
	public void failedUpdateDownloadClosesTheProgressAndSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server.apk = null;
		ManageActivity manage = launch(ManageActivity.class);
		clickText(manage, "检查更新");
		waitFor(() -> dialog() != null);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
		assertEquals("网络连接出错，请检查您的网络", ShadowToast.getTextOfLatestToast());
	}

	/** J26: clear cache empties the cache directory. */
	@Test
	public void clearCacheEmptiesCache() throws Exception {
		MyMidaipayActivity account = launch(MyMidaipayActivity.class);
		File dir = new File(account.getCacheDir(), "img");
		dir.mkdirs();
		assertTrue(new File(dir, "a.jpg").createNewFile());
		View clear = account.getWindow().getDecorView().findViewWithTag("6");
		clear.performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dir.exists());
	}

	/** J26: log out forgets the session and leaves the main screens; the auto-reconnect switch is stored. */
	@Test
	public void logoutAndAutoReconnectSwitch() throws Exception {
		login();
		AppConfig.readerType = "Qpos";
		MoreSettingActivity settings = launch(MoreSettingActivity.class);
		assertTrue(view(settings, "blueLayout").isShown());
		click(settings, "sw");
		assertFalse(settings.getSharedPreferences("hbjf", 0).getBoolean("ISbuue", true));
		assertFalse(AppConfig.autoReconnect);

		clickText(settings, "退出登录");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertNull(SessionManager.getPhoneNumber());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		assertTrue(settings.isFinishing());

		AppConfig.readerType = "Vpos";
		assertFalse(view(launch(MoreSettingActivity.class), "blueLayout").isShown());
		AppConfig.readerType = null;
	}

	/** J26: About shows the version and its three links, and dials the hotline after asking. */
	@Test
	public void aboutShowsVersionAndDials() throws Exception {
		AboutActivity about = open(MoreSettingActivity.class, "关于", AboutActivity.class);
		assertEquals("版本号:V1.0", text(about, "verTxt"));
		for (String link : new String[] { "webText", "phoneTxt", "weiboTxt" }) {
			assertEquals(link, Paint.UNDERLINE_TEXT_FLAG, ((TextView) view(about, link)).getPaintFlags());
		}
		click(about, "phone");
		assertEquals("拨打400-000-0000", shadowOf(dialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		Intent dial = nextStarted(about);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	/** Launches a screen, clicks the button and launches the screen it opens, with the intent it was given. */
	private static <T extends Activity> T open(Class<? extends Activity> from, String button, Class<T> to) {
		Activity a = launch(from);
		clickText(a, button);
		Intent i = nextStarted(a);
		assertEquals(to.getName(), i.getComponent().getClassName());
		return launch(to, i);
	}

	/** J26: FAQ and message centre post their codes to the mobile server and show the pages it serves. */
	@Test
	public void faqAndMessagePagesPostedToServer() throws Exception {
		FaqActivity faq = open(ManageActivity.class, "帮助", FaqActivity.class);
		assertEquals("常见问题", text(faq, "faq_title"));
		String help = postedPage(faq);
		assertTrue(help, help.contains("帮助"));
		assertTrue(requestsOf("300626").contains("\"HELPTYPE\":\"0\""));

		FaqActivity messages = open(ManageActivity.class, "消息中心", FaqActivity.class);
		assertEquals("消息中心", text(messages, "faq_title"));
		assertTrue(postedPage(messages).contains("消息中心"));
		assertEquals(1, server.requests.stream().filter(r -> r[0].equals("199023")).count());
	}

	/** J26: the help pop-up of a payment screen opens that screen's help page and history. */
	@Test
	public void helpPopupOpensHelpAndHistory() throws Exception {
		PhoneRechargeAcitivity recharge = launch(PhoneRechargeAcitivity.class);
		click(recharge, "upBtn");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(idOf(recharge, "helpBtn")).performClick();
		assertFalse(popup.isShowing());
		Intent help = nextStarted(recharge);
		assertEquals(FaqActivity.class.getName(), help.getComponent().getClassName());
		FaqActivity faq = launch(FaqActivity.class, help);
		assertEquals("帮助", text(faq, "faq_title"));
		postedPage(faq);
		assertTrue(requestsOf("300626").contains("\"HELPTYPE\":\"4\",\"SMALLTYPE\":\"1\""));

		click(recharge, "upBtn");
		popup.getContentView().findViewById(idOf(recharge, "historyBtn")).performClick();
		Intent history = nextStarted(recharge);
		assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(3, history.getIntExtra("flag", 0));
	}

	private static int idOf(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	/** J27: feedback is sent (199014) and the screen closes. */
	@Test
	public void feedbackSubmitted() throws Exception {
		login();
		SubmitFeedbackActivity feedback = open(MoreSettingActivity.class, "意见反馈", SubmitFeedbackActivity.class);
		type(feedback, "comment", "刷卡很快");
		assertEquals("可输入136个字", text(feedback, "tipText"));
		clickText(feedback, "提交");
		waitFor(() -> feedback.isFinishing());
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertTrue(requestsOf("199014").contains("\"CONTENT\":\"刷卡很快\""));
	}

	/** An empty or over-long comment is refused without a request. */
	@Test
	public void feedbackRefusesEmptyOrLongComment() throws Exception {
		login();
		SubmitFeedbackActivity feedback = launch(SubmitFeedbackActivity.class);
		type(feedback, "comment", "   ");
		clickText(feedback, "提交");
		assertEquals("请填写信息", ShadowToast.getTextOfLatestToast());
		type(feedback, "comment", new String(new char[141]).replace('\0', '好'));
		assertEquals("已超长1个字", text(feedback, "tipText"));
		clickText(feedback, "提交");
		assertEquals("您的反馈信息已超出最大字数，请修改后再提交", ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertEquals("", requestsOf("199014"));
	}

	/** J28: WeChat friend and timeline get the text; Weibo sign-in then posts the status. */
	@Test
	public void shareToWechatAndWeibo() throws Exception {
		installApp("com.tencent.mm", 553779201);
		installApp("com.sina.weibo", 1);
		AtomicReference<String> status = new AtomicReference<String>();
		HttpServer weibo = HttpServer.create(new InetSocketAddress(AppConfig.host("127.0.0.1"), 0), 0);
		weibo.createContext("/", ex -> {
			status.set(URLDecoder.decode(read(ex.getRequestBody()), "UTF-8"));
			byte[] ok = "{\"id\":1}".getBytes("UTF-8");
			ex.sendResponseHeaders(200, ok.length);
			ex.getResponseBody().write(ok);
			ex.close();
		});
		weibo.start();
		try {
			com.weibo.sdk.android.a.a_2.setServer("http://" + AppConfig.host("127.0.0.1") + ":"
					+ weibo.getAddress().getPort() + "/2/statuses/update.json");
			ShareActivity share = fromTools("分享", ShareActivity.class);
			clickText(share, "微信好友");
			Intent friend = nextStarted(share);
			assertEquals(0, friend.getIntExtra("scene", -1));
			assertEquals("我在用测试，见证移动互联网刷卡时代的到来", friend.getStringExtra("text"));
			clickText(share, "微信朋友圈");
			assertEquals(1, nextStarted(share).getIntExtra("scene", -1));

			clickText(share, "新浪微博");
			Intent signIn = shadowOf(share).getNextStartedActivityForResult().intent;
			assertEquals("YOUR_WEIBO_APP_KEY", signIn.getStringExtra("appKey"));
			shadowOf(share).receiveResult(signIn, Activity.RESULT_OK,
					new Intent().putExtra("access_token", "tok123").putExtra("expires_in", "3600"));
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			waitFor(() -> status.get() != null);
			assertTrue(status.get(), status.get().contains("access_token=tok123")
					&& status.get().contains("status=我在用测试") && status.get().contains("lat=90.00"));
		} finally {
			weibo.stop(0);
		}
	}

	/** Without the Weibo app sharing there is refused; without a new enough WeChat the timeline is hidden. */
	@Test
	public void shareWithoutApps() throws Exception {
		ShareActivity share = launch(ShareActivity.class);
		assertFalse(view(share, "wecircle").isShown());
		clickText(share, "新浪微博");
		assertEquals("请先安装微博客户端", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivityForResult());
	}

	/** J29: the shop and Weibo pages load their addresses; rate help leads to the receive-time page; info screens open. */
	@Test
	public void infoPagesOpen() throws Exception {
		ShoppingActivity shop = launch(ShoppingActivity.class,
				new Intent().putExtra("url", "http://demo.retail-shop.example/"));
		assertEquals("http://demo.retail-shop.example/", shadowOf((WebView) view(shop, "webview")).getLastLoadedUrl());
		assertFalse(view(shop, "title_layout").isShown());

		OfficialWeiboActivity weibo = fromTools("官方微博", OfficialWeiboActivity.class);
		assertEquals("http://weibo.pos-app.example/", shadowOf((WebView) view(weibo, "webview")).getLastLoadedUrl());

		ReceiveTimeActivity receive = open(RateHelpActivity.class, "到账时间", ReceiveTimeActivity.class);
		clickText(receive, "返回");
		assertTrue(receive.isFinishing());

		assertTrue(text(fromTools("临时调额", LimitingActivity.class), "tv").startsWith("1.临调仅适用于信用卡单笔额度。"));
		clickText(fromTools("账户余额", BalanceActivity.class), "查询");
	}
}
