package com.rennetro.pos.activity;

import com.rennetro.pos.AppConfig;
import com.rennetro.pos.AppTest;
import com.rennetro.pos.R;
import com.rennetro.pos.SessionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;


import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J7-J12: the merchant's page, real-name authentication, limit, settlement account, login phone and withdrawal. */
public class MerchantAccountTest extends AppTest {

	private static final String PHONE = "13800138000";
	private static final String PWD = "123456";
	private static final String ID = "11010519491231002X";

	/** A registered merchant, logged in on this phone. */
	private static JSONObject merchant(String status) throws Exception {
		JSONObject a = server.addAccount(PHONE, PWD);
		a.put("STATUS", status);
		SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveLogin(RuntimeEnvironment.getApplication(), PHONE, PWD);
		return a;
	}

	/** A verified merchant with a settlement account and a balance. */
	private static JSONObject verified() throws Exception {
		JSONObject a = merchant("4");
		a.put("MERCNAME", "张记小店").put("ACCOUNTNAME", "张三").put("ACCOUNTNO", "6222020200112233")
				.put("IDCARD", ID).put("BANKNAME", "中国银行").put("BALANCE", 50000L).put("MERLEV", "B");
		return a;
	}

	/** Clicks the view whose layout's android:onClick names the handler. */
	private static void clickOn(Activity a, String handler) {
		View v = withHandler(a.getWindow().getDecorView(), handler);
		assertNotNull(handler, v);
		v.performClick();
	}

	private static View withHandler(View v, String handler) {
		View.OnClickListener l = shadowOf(v).getOnClickListener();
		if (l != null && l.getClass().getName().endsWith("DeclaredOnClickListener")
				&& handler.equals(ReflectionHelpers.getField(l, "mMethodName"))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withHandler(((ViewGroup) v).getChildAt(i), handler);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the activity to start another one and returns its intent. */
	private static Intent started(Activity a) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = nextStarted(a)) != null);
		return next[0];
	}

	private static <T extends Activity> T open(Class<T> type, Activity from) {
		return launch(type, started(from));
	}

	/** Picks the row with this text once the spinner's list has arrived. */
	private static void pick(Activity a, String spinner, String item) {
		Spinner s = (Spinner) view(a, spinner);
		waitFor(() -> s.getAdapter() != null && indexOf(s, item) >= 0);
		s.setSelection(indexOf(s, item));
		waitFor(() -> item.equals(s.getSelectedItem()));
	}

	private static int indexOf(Spinner s, String item) {
		for (int i = 0; i < s.getAdapter().getCount(); i++) {
			if (item.equals(s.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	/** Answers the camera intent the screen started with a photo written where it asked. */
	private static void takePhoto(Activity a) throws Exception {
		Intent camera = started(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/** As takePhoto, while the screen is recreated behind the camera. */
	private static void takePhotoAcrossRecreation(ActivityController<? extends Activity> screen) throws Exception {
		Intent camera = started(screen.get());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		screen.recreate();
		shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void merchantPageShowsTheMerchantAndANewAvatar() throws Exception {
		verified();
		AppConfig.avatarLoaded = false;
		VendorActivity vendor = launch(VendorActivity.class);
		waitFor(() -> text(vendor, "vendorName").equals("张记小店"));
		assertEquals("￥500.00元", text(vendor, "totalTxt"));
		assertEquals("500.00元", text(vendor, "money1"));
		assertEquals(R.drawable.start_levelb, shadowOf(view(vendor, "auth_icon").getBackground()).getCreatedFromResId());

		click(vendor, "myIcon");
		vendor.avatarPopup.getContentView().findViewById(R.id.pickPhotoBtn).performClick();
		Intent gallery = started(vendor);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(vendor).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = started(vendor);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(vendor).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		waitForToast("修改头像成功");
		assertTrue(server.pictures.containsKey(PHONE + "/USER.jpg"));

		VendorActivity again = launch(VendorActivity.class);
		waitFor(() -> ((ImageView) view(again, "myIcon")).getDrawable() != null);
	}

	@Test
	public void realNameAuthenticationInThreeSteps() throws Exception {
		JSONObject a = merchant("0");
		server.terminals.put("UN10000001", "VPOS");
		a.getJSONArray("DEVICES").put(new JSONObject().put("DEVICENO", "UN10000001").put("ISFIRST", "1"));

		AuthTypeCheckActivity type = launch(AuthTypeCheckActivity.class);
		clickOn(type, "vendorAuth");
		AuthInfoActivity1 step1 = open(AuthInfoActivity1.class, type);
		waitFor(() -> text(step1, "posNo").equals("UN10000001"));
		assertTrue(view(step1, "userName").isEnabled());
		assertEquals("", text(step1, "IDNumber") + text(step1, "merName"));
		type(step1, "userName", "张三");
		type(step1, "IDNumber", ID);
		type(step1, "merName", "张记小店");
		type(step1, "merAddr", "北京市西城区1号");
		click(step1, "nextStep");

		Intent toStep2 = started(step1);
		AuthInfoActivity2 step2 = launch(AuthInfoActivity2.class, toStep2);
		pick(step2, "provinceSp", "上海");
		pick(step2, "citySp", "3102市");
		pick(step2, "bankSp", "中国银行");
		type(step2, "cardNo", "6222020200112233");
		type(step2, "branchBankName", "上海分行");
		click(step2, "nextStep");
		Intent toStep3 = started(step2);
		AuthInfoActivity3 step3 = launch(AuthInfoActivity3.class, toStep3);
		JSONObject sent = new JSONObject(requestsOf("300003"));
		assertEquals("张三", sent.getString("USERNAME"));
		assertEquals(ID, sent.getString("IDNUMBER"));
		assertEquals("张记小店", sent.getString("MERNAME"));
		assertEquals("北京市西城区1号", sent.getString("MERADDRESS"));
		assertEquals("UN10000001", sent.getString("TERMNO"));
		assertEquals("3102", sent.getString("CITYID"));
		assertEquals("104", sent.getString("BANKID"));
		assertEquals("3", sent.getString("MERTYPE"));

		String[] photos = { "CARDPIC", "CREDITCARDPIC", "IDPIC", "IDPIC2", "MYPIC" };
		for (int i = 0; i < photos.length; i++) {
			String name = PHONE + "/" + photos[i] + ".jpg";
			click(step3, "layout" + (i + 1));
			takePhoto(step3);
			waitFor(() -> server.pictures.containsKey(name));
		}
		waitFor(() -> step3.creditCardUploaded.equals("true") && step3.handPhotoUploaded.equals("true"));
		click(step3, "submitBtn");
		waitFor(step3::isFinishing);
		assertEquals("恭喜您，实名认证资料提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", a.getString("STATUS"));
		shadowOf(step2).receiveResult(toStep3, Activity.RESULT_OK, null);
		shadowOf(step1).receiveResult(toStep2, Activity.RESULT_OK, null);
		assertTrue(step2.isFinishing() && step1.isFinishing());
	}

	@Test
	public void raisingThePersonalLimit() throws Exception {
		JSONObject a = verified();
		VendorActivity vendor = launch(VendorActivity.class);
		waitFor(() -> view(vendor, "myInfoLayout").getVisibility() == View.VISIBLE);
		click(vendor, "myInfoLayout");
		MyInfoActivity info = open(MyInfoActivity.class, vendor);
		clickOn(info, "promoteLimit");
		PromotePersonLimitActivity limit = open(PromotePersonLimitActivity.class, info);
		waitFor(() -> view(limit, "submitBtn").getVisibility() == View.VISIBLE && view(limit, "securityNumTxt").isEnabled());
		type(limit, "securityNumTxt", "SB3301001");
		click(limit, "securityLayout");
		takePhoto(limit);
		waitFor(() -> server.pictures.containsKey(PHONE + "/SocialSecPic.jpg"));
		click(limit, "licenseLayout");
		takePhoto(limit);
		waitFor(() -> server.pictures.containsKey(PHONE + "/DrivingLicPic.jpg"));
		waitFor(() -> shadowOf(view(limit, "dlicensePic").getBackground()).getCreatedFromResId() == R.drawable.upload_icon);
		click(limit, "submitBtn");
		waitFor(limit::isFinishing);
		assertEquals("提升额度信息已提交", ShadowToast.getTextOfLatestToast());
		assertEquals("SB3301001", a.getString("SOCIALNUMBER"));
		assertTrue(requestsOf("300001").contains("'PHOTOTYPE':'4'"));
	}

	@Test
	public void changingTheSettlementAccountReachesTheAccountTab() throws Exception {
		JSONObject a = verified();
		launch(VendorActivity.class);
		waitFor(() -> "张三".equals(AppConfig.accountName));
		MyMidaipayActivity tab = launch(MyMidaipayActivity.class);
		tab.getWindow().getDecorView().findViewWithTag("1").performClick();
		Intent toInfo = started(tab);
		MyInfoActivity info = launch(MyInfoActivity.class, toInfo);
		clickOn(info, "modifyInfo");
		Intent toModify = started(info);
		ModifyInfoActivity modify = launch(ModifyInfoActivity.class, toModify);
		assertEquals("收款账号   6222020200112233", text(modify, "accountNumTxt"));
		clickOn(modify, "modifyAccountInfo");
		Intent toAccount = started(modify);
		ModifyAccoutInfoActivity account = launch(ModifyAccoutInfoActivity.class, toAccount);
		pick(account, "provinceSp", "广东");
		pick(account, "citySp", "4401市");
		pick(account, "bankSp", "中国建设银行");
		type(account, "cardNo", "6217000011112222");
		type(account, "accoutNumconfirm", "6217000011112222");
		type(account, "branchBankName", "广州分行");
		clickOn(account, "uploadPic");
		takePhoto(account);
		waitFor(() -> "true".equals(account.verifyStatus));
		clickOn(account, "submit");
		waitFor(account::isFinishing);
		assertEquals("修改资料提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("6217000011112222", a.getString("ACCOUNTNO"));
		assertEquals("105", a.getString("BANKCODE"));
		assertTrue(server.pictures.containsKey(PHONE + "/CARDPICPATH.jpg"));

		shadowOf(modify).receiveResult(toAccount, Activity.RESULT_OK, null);
		shadowOf(info).receiveResult(toModify, shadowOf(modify).getResultCode(), null);
		shadowOf(tab).receiveResult(toInfo, shadowOf(info).getResultCode(), null);
		assertTrue(tab.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tab).getResultCode());
	}

	@Test
	public void changingTheLoginPhone() throws Exception {
		verified();
		ModifyAccountPheActivity phone = launch(ModifyAccountPheActivity.class);
		type(phone, "IDNumberTxt", ID);
		type(phone, "accountNumTxt", "6222020200112233");
		type(phone, "pwdTxt", PWD);
		type(phone, "newPheTxt", "13900139000");
		clickOn(phone, "submit");
		waitFor(phone::isFinishing);
		assertEquals("修改手机号提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals("13900139000", SessionManager.getPhoneNumber());

		LoginActivity login = launch(LoginActivity.class);
		type(login, "phoneno", "13900139000");
		type(login, "password", PWD);
		clickOn(login, "login");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(TableHostMainActivity.class.getName(), started(login).getComponent().getClassName());
	}

	@Test
	public void withdrawingLowersTheBalance() throws Exception {
		verified();
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
		MyAccountActivity account = controller.get();
		waitFor(() -> text(account, "myBalance").equals("￥500.00元"));
		type(account, "cashSumTxt", "150");
		account.getWindow().getDecorView().findViewWithTag("1").performClick();
		TakeCashActivity2 take = open(TakeCashActivity2.class, account);
		assertEquals("150元", text(take, "cashSumTxt"));
		type(take, "pwdTxt", PWD);
		clickOn(take, "submit");
		waitFor(take::isFinishing);
		assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		waitFor(() -> text(account, "myBalance").equals("￥350.00元"));
	}

	// ---------------------------------------------------------------- rules and refusals

	@Test
	public void authenticationRefusesIncompleteOrWrongDetails() throws Exception {
		merchant("0").put("TERMNO", "UN10000009");
		AuthTypeCheckActivity type = launch(AuthTypeCheckActivity.class);
		clickOn(type, "personAuth");
		AuthInfoActivity1 step1 = open(AuthInfoActivity1.class, type);
		waitFor(() -> text(step1, "posNo").equals("UN10000009"));
		type(step1, "userName", "");
		type(step1, "IDNumber", ID);
		click(step1, "nextStep");
		assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
		type(step1, "userName", "张三");
		type(step1, "IDNumber", "110105194912310021");
		click(step1, "nextStep");
		assertEquals("请检查身份证号码", ShadowToast.getTextOfLatestToast());
		type(step1, "IDNumber", ID);
		click(step1, "nextStep");
		waitForToast("终端号不存在");

		server.terminals.put("UN10000009", "VPOS");
		click(step1, "nextStep");
		AuthInfoActivity2 step2 = open(AuthInfoActivity2.class, step1);
		pick(step2, "bankSp", "中国银行");
		type(step2, "accountName", "李四");
		type(step2, "cardNo", "6222020200112233");
		type(step2, "branchBankName", "北京分行");
		click(step2, "nextStep");
		assertEquals("开户名必须和申请人姓名一致", ShadowToast.getTextOfLatestToast());
		assertEquals("", requestsOf("300003"));

		AuthInfoActivity3 step3 = launch(AuthInfoActivity3.class);
		click(step3, "submitBtn");
		assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());
		assertEquals("", requestsOf("199726"));
	}

	@Test
	public void verifiedMerchantSeesTheAuthenticationLocked() throws Exception {
		verified().put("TERMNO", "UN10000001");
		VendorActivity vendor = launch(VendorActivity.class);
		waitFor(() -> "4".equals(AppConfig.realNameStatus));
		click(vendor, "myAuthLayout");
		AuthInfoActivity1 step1 = open(AuthInfoActivity1.class, vendor);
		waitFor(() -> text(step1, "posNo").equals("UN10000001"));
		assertEquals("1101********002X", text(step1, "IDNumber"));
		assertFalse(view(step1, "userName").isEnabled());
		click(step1, "nextStep");
		AuthInfoActivity2 step2 = open(AuthInfoActivity2.class, step1);
		assertEquals("6222********2233", text(step2, "cardNo"));
		assertFalse(view(step2, "cardNo").isEnabled());
		assertEquals("", requestsOf("199037"));
	}

	@Test
	public void limitFormsRefuseMissingDetailsAndLockWhenApplied() throws Exception {
		JSONObject a = verified();
		a.put("MERTYPE", "3");
		launch(VendorActivity.class);
		waitFor(() -> "3".equals(AppConfig.merType));
		PromotePersonLimitActivity person = launch(PromotePersonLimitActivity.class);
		waitFor(() -> view(person, "securityNumTxt").isEnabled());
		click(person, "submitBtn");
		assertEquals("请填写社保卡号", ShadowToast.getTextOfLatestToast());
		type(person, "securityNumTxt", "SB3301001");
		click(person, "submitBtn");
		assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());
		assertEquals("", requestsOf("300006"));

		a.put("LIMITSTATE", "1").put("SOCIALNUMBER", "SB3301001").put("BUSINESSNUMBER", "YY440100");
		PromoteVendorLimitActivity vendor = launch(PromoteVendorLimitActivity.class);
		waitFor(() -> text(vendor, "bLicenseNumTxt").equals("YY440100"));
		assertEquals("SB3301001", text(vendor, "securityNumTxt"));
		assertEquals(View.INVISIBLE, view(vendor, "submitBtn").getVisibility());
	}

	@Test
	public void settlementAccountChangeRefusesMismatchesAndAMissingPhoto() throws Exception {
		verified();
		launch(VendorActivity.class);
		waitFor(() -> "张三".equals(AppConfig.accountName));
		ModifyAccoutInfoActivity account = launch(ModifyAccoutInfoActivity.class);
		pick(account, "provinceSp", "北京");
		pick(account, "citySp", "1101市");
		pick(account, "bankSp", "中国银行");
		type(account, "branchBankName", "北京分行");
		type(account, "cardNo", "6217000011112222");
		type(account, "accoutNumconfirm", "6217000011113333");
		clickOn(account, "submit");
		assertEquals("两次输入的收款账号不一致", ShadowToast.getTextOfLatestToast());
		type(account, "accoutNumconfirm", "6217000011112222");
		clickOn(account, "submit");
		assertEquals("请先上传图片", ShadowToast.getTextOfLatestToast());
		type(account, "accountName", "李四");
		clickOn(account, "submit");
		assertEquals("开户名必须和申请人姓名一致", ShadowToast.getTextOfLatestToast());
		assertEquals("", requestsOf("310010"));
	}

	@Test
	public void settlementAccountPhotoArrivesAfterTheScreenWasRecreated() throws Exception {
		verified();
		launch(VendorActivity.class);
		waitFor(() -> "张三".equals(AppConfig.accountName));
		ActivityController<ModifyAccoutInfoActivity> controller = Robolectric.buildActivity(ModifyAccoutInfoActivity.class).setup();
		clickOn(controller.get(), "uploadPic");
		takePhotoAcrossRecreation(controller);
		waitFor(() -> server.pictures.containsKey(PHONE + "/CARDPICPATH.jpg"));
	}

	@Test
	public void photosTakenAroundARecreatedScreenStillCount() throws Exception {
		merchant("0");
		launch(VendorActivity.class);
		waitFor(() -> "0".equals(AppConfig.realNameStatus));
		ActivityController<AuthInfoActivity3> auth = Robolectric.buildActivity(AuthInfoActivity3.class).setup();
		for (int i = 1; i <= 4; i++) {
			click(auth.get(), "layout" + i);
			takePhoto(auth.get());
		}
		waitFor(() -> "true".equals(auth.get().idBackUploaded));
		click(auth.get(), "layout5");
		takePhotoAcrossRecreation(auth);
		waitFor(() -> "true".equals(auth.get().handPhotoUploaded));
		click(auth.get(), "submitBtn");
		waitFor(() -> requestsOf("199726").length() > 0);

		ActivityController<PromoteVendorLimitActivity> vendor = Robolectric.buildActivity(PromoteVendorLimitActivity.class).setup();
		click(vendor.get(), "bLicenseLayout");
		takePhotoAcrossRecreation(vendor);
		waitFor(() -> server.pictures.containsKey(PHONE + "/BusinessLicPic.jpg"));
	}

	@Test
	public void phoneChangeRefusesTheSamePhoneAndWrongDetails() throws Exception {
		verified();
		ModifyAccountPheActivity phone = launch(ModifyAccountPheActivity.class);
		type(phone, "IDNumberTxt", ID);
		type(phone, "accountNumTxt", "6222020200112233");
		type(phone, "pwdTxt", "654321");
		type(phone, "newPheTxt", PHONE);
		clickOn(phone, "submit");
		assertEquals("新手机号与原手机号一样，请重新输入", ShadowToast.getTextOfLatestToast());
		type(phone, "newPheTxt", "1390013900");
		clickOn(phone, "submit");
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(phone, "newPheTxt", "13900139000");
		clickOn(phone, "submit");
		waitForToast("身份信息不符");
		assertFalse(phone.isFinishing());
		assertTrue(server.accounts.containsKey(PHONE));
	}

	@Test
	public void withdrawalRefusesSmallOrUncoveredAmountsWrongPasswordAndFrozenAccount() throws Exception {
		JSONObject a = verified();
		MyAccountActivity account = launch(MyAccountActivity.class);
		waitFor(() -> text(account, "myBalance").equals("￥500.00元"));
		View normal = account.getWindow().getDecorView().findViewWithTag("1");
		type(account, "cashSumTxt", "99.99");
		normal.performClick();
		assertEquals("提现金额不得低于100元", ShadowToast.getTextOfLatestToast());
		type(account, "cashSumTxt", "600");
		normal.performClick();
		assertEquals("账户余额不足", ShadowToast.getTextOfLatestToast());
		type(account, "cashSumTxt", "200");
		normal.performClick();
		TakeCashActivity2 take = open(TakeCashActivity2.class, account);
		type(take, "pwdTxt", "654321");
		clickOn(take, "submit");
		waitForToast("密码错误");
		assertEquals(50000L, a.getLong("BALANCE"));

		a.put("FROZENACCOUNT", true);
		MyAccountActivity frozen = launch(MyAccountActivity.class);
		waitForToast("您的账户已冻结，请联系客服！");
		assertFalse(view(frozen, "cashSumTxt").isEnabled());
	}

	/** A balance query the server refuses shows the server's message; the screen stays as it was. */
	@Test
	public void refusedBalanceQueryShowsTheServersMessage() throws Exception {
		verified();
		server.accounts.remove(PHONE);
		MyAccountActivity account = launch(MyAccountActivity.class);
		waitForToast("该手机号未注册");
		assertEquals("", text(account, "myBalance"));
	}

	@Test
	public void withdrawalRefusesAnAmountThatIsNoNumber() throws Exception {
		verified();
		MyAccountActivity account = launch(MyAccountActivity.class);
		waitFor(() -> text(account, "myBalance").equals("￥500.00元"));
		type(account, "cashSumTxt", ".");
		account.getWindow().getDecorView().findViewWithTag("1").performClick();
		assertEquals("请输入提款金额", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(account));
	}
}
