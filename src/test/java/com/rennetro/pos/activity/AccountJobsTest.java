package com.rennetro.pos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import com.baidu.location.e;
import com.rennetro.pos.AppConfig;
import com.rennetro.pos.AppTest;

/** J1-J6: start, register, log in, forgotten and changed password, home; and the refusals they rest on. */
public class AccountJobsTest extends AppTest {

	private static final String PHONE = "13800138000";
	private static final String REFERRER = "13900139000";

	// ---------------------------------------------------------------- the jobs

	@Test
	public void startShowsTheGuideOnTheFirstRunOnlyThenTheLogin() {
		e.setLocation(31.23, 121.47);
		WelcomeActivity welcome = launch(WelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("31.23", AppConfig.latitude);
		assertTrue(welcome.isFinishing());
		GuideActivity guide = launch(GuideActivity.class, started(welcome, GuideActivity.class));
		View flipper = view(guide, "flipper");
		swipeLeft(flipper);
		swipeLeft(flipper);
		assertEquals(2, ((ViewFlipper) flipper).getDisplayedChild());
		withText(guide, "立即体验").performClick();
		started(guide, LoginActivity.class);

		WelcomeActivity again = launch(WelcomeActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		started(again, LoginActivity.class);
	}

	@Test
	public void registerWithTheSmsCodeThenTheNewAccountLogsIn() {
		RegisterActivity register = launch(RegisterActivity.class);
		type(register, "phoneNumber", PHONE);
		click(register, "getVerCode");
		settle();
		assertEquals("验证码已发送，请查看信息", ShadowToast.getTextOfLatestToast());
		assertTrue(requestsOf("399018").contains("\"TYPE\":\"1\""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(text(register, "getVerCode").endsWith("秒后重新获取"));
		assertFalse(view(register, "getVerCode").isClickable());

		type(register, "verCode", server.smsCodes.get(PHONE));
		type(register, "password", "abc123");
		type(register, "confirmPwd", "abc123");
		type(register, "refPheTxt", REFERRER);
		((CheckBox) view(register, "agreeCheckeBox")).setChecked(true);
		withText(register, "注册").performClick();
		settle();
		assertEquals("恭喜您，注册成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(register.isFinishing());

		logIn(PHONE, "abc123");
	}

	@Test
	public void logInRemembersThePasswordAndOpensTheTabs() throws Exception {
		server.addAccount(PHONE, "abc123").getJSONArray("DEVICES").put(new JSONObject().put("ISFIRST", "1").put("DEVICENO", "T0001"));
		server.terminals.put("T0001", "海贝天喻刷卡器");
		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", PHONE);
		type(login, "password", "abc123");
		((CheckBox) view(login, "rembPwdCB")).setChecked(true);
		withText(login, "登录").performClick();
		settle();
		AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("新版本 2.0", shadowOf(update).getMessage().toString());
		decline(update);
		assertEquals("TYMPos", AppConfig.readerType);

		ShadowTabHost tabs = Shadow.extract(launch(TableHostMainActivity.class, started(login, TableHostMainActivity.class)).getTabHost());
		StringBuilder labels = new StringBuilder();
		for (String tag : new String[] { "main", "tools", "vendor", "midaipay", "manage", "setting" }) {
			labels.append(((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getSpecByTag(tag))).getIndicatorLabel());
		}
		assertEquals("首页工具我的账户管理设置", labels.toString());
		assertEquals(MainActivity.class.getName(), home(tabs).getComponent().getClassName());

		LoginActivity next = launch(LoginActivity.class);
		assertEquals(PHONE, text(next, "phoneno"));
		assertEquals("abc123", text(next, "password"));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
		server.addAccount(PHONE, "old111");
		ChangePwdActivity1 reset = launch(ChangePwdActivity1.class, started(launch(LoginActivity.class), "忘记密码", ChangePwdActivity1.class));
		type(reset, "phone", PHONE);
		click(reset, "getVercodeBtn");
		settle();
		assertTrue(requestsOf("399018").contains("\"TYPE\":\"2\""));
		type(reset, "code", server.smsCodes.get(PHONE));
		type(reset, "Password", "new222");
		type(reset, "confirmPassword", "new222");
		withText(reset, "提交").performClick();
		settle();
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(reset.isFinishing());

		logIn(PHONE, "new222");
		assertRefused(PHONE, "old111");
	}

	@Test
	public void changedPasswordLogsInAndTheOldIsRefused() throws Exception {
		server.addAccount(PHONE, "old111");
		logIn(PHONE, "old111");
		ChangePwdActivity2 change = launch(ChangePwdActivity2.class);
		type(change, "oldpwd", "old111");
		type(change, "newpwd", "new222");
		type(change, "newpwd2", "new222");
		withText(change, "提交").performClick();
		settle();
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertTrue(requestsOf("199003").contains("\"OLDPASSWORD\":\"old111\""));

		logIn(PHONE, "new222");
		assertRefused(PHONE, "old111");
	}

	@Test
	public void homeShowsBannersAndStatusAndEachTileOpensItsScreen() throws Exception {
		server.addAccount(PHONE, "abc123");
		server.transactions.add(new JSONObject().put("PHONE", PHONE).put("TRANCODE", "180001").put("LOGNO", "1").put("ACTUALAMT", "1.00")
				.put("SYSDAT", "20250101120000").put("CRDNO", "622202******1234"));
		MainActivity home = launch(MainActivity.class, home(Shadow.extract(launch(TableHostMainActivity.class, logIn(PHONE, "abc123")).getTabHost())));
		waitFor(() -> requestsOf("300002").length() > 0 && text(home, "msgTxt").length() > 0);
		assertEquals("您还未进行实名认证，请至我的菜单中进行认证", text(home, "msgTxt"));
		assertEquals("1", text(home, "resginIcon"));
		assertEquals(2, home.adPager.getAdapter().getCount());
		assertEquals(2, ((ViewGroup) view(home, "viewGroup")).getChildCount());
		waitFor(() -> home.adPager.getCurrentItem() == 1);

		started(home, "刷卡收款", SwipeCardActivity.class);
		assertEquals(1, started(home, "我的账户", HistoryActivity.class).getIntExtra("flag", 0));
		started(home, "余额查询", AccountBlanaceActivity.class);
		started(home, "1", ResignTicketListActivity.class);
		withText(home, "商城").performClick();
		assertEquals("该功能正在开发中", ShadowToast.getTextOfLatestToast());
	}

	// ---------------------------------------------------------------- the rules they rest on

	@Test
	public void loginRefusesEmptyOrBadFieldsAndAWrongPassword() throws Exception {
		server.addAccount(PHONE, "abc123");
		LoginActivity login = launch(LoginActivity.class);
		assertLoginToast(login, "", "abc123", "账号不能为空");
		assertLoginToast(login, "12345", "abc123", "请输入正确的手机号");
		assertLoginToast(login, PHONE, "", "密码不能为空");
		assertEquals("", requestsOf("399102"));
		assertRefused(PHONE, "wrong1");
	}

	@Test
	public void loginStopsForAReaderTheAppDoesNotSupport() throws Exception {
		server.addAccount(PHONE, "abc123").getJSONArray("DEVICES").put(new JSONObject().put("ISFIRST", "1").put("DEVICENO", "Q0001"));
		server.terminals.put("Q0001", "米袋宝MPOS");
		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", PHONE);
		type(login, "password", "abc123");
		withText(login, "登录").performClick();
		settle();
		decline((AlertDialog) ShadowDialog.getLatestDialog());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("不支持此账户所绑定的设备"));
		assertNull(nextStarted(login));
	}

	@Test
	public void loginWithTheServersVersionAsksNoUpdate() throws Exception {
		server.addAccount(PHONE, "abc123");
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.rennetro.pos").versionName = "2.0";
		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", PHONE);
		type(login, "password", "abc123");
		withText(login, "登录").performClick();
		settle();
		started(login, TableHostMainActivity.class);
	}

	@Test
	public void registerChecksTheFormBeforeSending() {
		RegisterActivity register = launch(RegisterActivity.class);
		type(register, "phoneNumber", "1380013");
		click(register, "getVerCode");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(register, "phoneNumber", PHONE);
		type(register, "verCode", "123456");
		type(register, "password", "abc123");
		type(register, "confirmPwd", "abc124");
		type(register, "refPheTxt", REFERRER);
		withText(register, "注册").performClick();
		assertEquals("请您同意用户注册协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) view(register, "agreeCheckeBox")).setChecked(true);
		withText(register, "注册").performClick();
		assertEquals("两次密码输入不相同", ShadowToast.getTextOfLatestToast());
		type(register, "confirmPwd", "abc123");
		type(register, "refPheTxt", PHONE);
		withText(register, "注册").performClick();
		assertEquals("本人不能作为推荐人", ShadowToast.getTextOfLatestToast());
		assertEquals(0, server.requests.size());
	}

	@Test
	public void registerRefusesAKnownPhoneAndAWrongCode() throws Exception {
		server.addAccount(REFERRER, "abc123");
		RegisterActivity register = launch(RegisterActivity.class);
		type(register, "phoneNumber", REFERRER);
		click(register, "getVerCode");
		settle();
		assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
		assertEquals("获取验证码", text(register, "getVerCode"));
		assertTrue(view(register, "getVerCode").isClickable());

		type(register, "phoneNumber", PHONE);
		click(register, "getVerCode");
		settle();
		String wrong = server.smsCodes.get(PHONE).equals("000000") ? "111111" : "000000";
		type(register, "verCode", wrong);
		type(register, "password", "abc123");
		type(register, "confirmPwd", "abc123");
		type(register, "refPheTxt", REFERRER);
		((CheckBox) view(register, "agreeCheckeBox")).setChecked(true);
		withText(register, "注册").performClick();
		settle();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(register.isFinishing());
		assertFalse(server.accounts.containsKey(PHONE));
	}

	@Test
	public void passwordChangesRefuseAWrongCodeOrOldPasswordOrMismatchedEntries() throws Exception {
		server.addAccount(PHONE, "old111");
		ChangePwdActivity1 reset = launch(ChangePwdActivity1.class);
		type(reset, "phone", PHONE);
		type(reset, "code", "000000");
		type(reset, "Password", "new222");
		type(reset, "confirmPassword", "new223");
		withText(reset, "提交").performClick();
		assertEquals("两次输入密码不相同", ShadowToast.getTextOfLatestToast());
		type(reset, "confirmPassword", "new222");
		withText(reset, "提交").performClick();
		settle();
		assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

		logIn(PHONE, "old111");
		ChangePwdActivity2 change = launch(ChangePwdActivity2.class);
		type(change, "oldpwd", "old111");
		type(change, "newpwd", "old111");
		type(change, "newpwd2", "old111");
		withText(change, "提交").performClick();
		assertEquals("新密码不能与当前密码相同", ShadowToast.getTextOfLatestToast());
		type(change, "oldpwd", "bad999");
		type(change, "newpwd", "new222");
		type(change, "newpwd2", "new222");
		withText(change, "提交").performClick();
		settle();
		assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals("old111", server.accounts.get(PHONE).getString("PASSWORD"));
	}

	// ---------------------------------------------------------------- what the user does

	/** Logs in on a new login screen, declines the update; returns the main tabs it starts. */
	private Intent logIn(String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", phone);
		type(login, "password", password);
		withText(login, "登录").performClick();
		settle();
		decline((AlertDialog) ShadowDialog.getLatestDialog());
		return started(login, TableHostMainActivity.class);
	}

	/** The screen the tab host shows first (Robolectric's tab host starts no child activity). */
	private static Intent home(ShadowTabHost tabs) {
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(tabs.getCurrentTabSpec())).getContentAsIntent();
	}

	private void assertRefused(String phone, String password) {
		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", phone);
		type(login, "password", password);
		withText(login, "登录").performClick();
		settle();
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(login));
	}

	private static void assertLoginToast(LoginActivity login, String phone, String password, String toast) {
		type(login, "phoneno", phone);
		type(login, "password", password);
		withText(login, "登录").performClick();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Waits until no progress dialog shows: the request the screen sent has been answered. */
	private static void settle() {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		});
	}

	private static void decline(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void swipeLeft(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 10, 0));
	}

	/** Taps the view showing the text and returns the screen it started, checking its class. */
	private static Intent started(Activity a, String label, Class<?> expected) {
		withText(a, label).performClick();
		return started(a, expected);
	}

	private static Intent started(Activity a, Class<?> expected) {
		Intent next = nextStarted(a);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	private static View withText(Activity a, String label) {
		View found = find(a.getWindow().getDecorView(), label);
		if (found == null) {
			throw new AssertionError("no view shows " + label);
		}
		return found;
	}

	private static View find(View v, String label) {
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
