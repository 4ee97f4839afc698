package com.rennetro.pos.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rennetro.pos.AppTest;
import com.rennetro.pos.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J20 day book, J21 history, J22 e-ticket, J23 re-sign. */
public class RecordsTest extends AppTest {

	private static final String PHONE = "13800138000";

	private static JSONObject login() throws Exception {
		JSONObject account = server.addAccount(PHONE, "123456");
		account.put("MERCNAME", "测试商户");
		SessionManager.getInstance(RuntimeEnvironment.getApplication()).saveLogin(RuntimeEnvironment.getApplication(),
				PHONE, "123456");
		return account;
	}

	private static JSONObject record(String trancode, String logNo, String sysdat, long cents) throws Exception {
		JSONObject t = new JSONObject().put("PHONE", PHONE).put("TRANCODE", trancode).put("LOGNO", logNo)
				.put("SYSDAT", sysdat).put("TXNAMT", String.valueOf(cents))
				.put("ACTUALAMT", String.format("%d.%02d", cents / 100, cents % 100)).put("TXNSTS", "1")
				.put("CRDNO", "6222021234567890").put("TERMINALNUMBER", "T0000001").put("ELESIGNA", "");
		server.transactions.add(t);
		return t;
	}

	private static View row(ListView list, int i) {
		shadowOf(list).populateItems();
		return list.getChildAt(i);
	}

	private static String rowText(View row, String id) {
		return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())))
				.getText().toString();
	}

	private static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** J20: the day's count and total, ten a page and the next page on scroll; a row opens its ticket (399066). */
	@Test
	public void daybookPagesAndOpensTicket() throws Exception {
		login();
		for (int i = 0; i < 12; i++) {
			record("180001", "L" + i, "2024031010150" + (i % 10), 1250);
		}
		DaybookActivity daybook = launch(DaybookActivity.class);
		waitFor(() -> daybook.adapter != null && "10".equals(text(daybook, "today")));
		assertEquals("125.", text(daybook, "money"));
		assertEquals("00", text(daybook, "cent"));

		// Robolectric does not scroll: tell the list's scroll listener the last row is shown and scrolling stopped.
		// The server answers once the screen has laid out the progress bar, as a network reply comes after a frame.
		synchronized (server) {
			daybook.scrollListener.onScroll(daybook.listView, 0, 10, 10);
			daybook.scrollListener.onScrollStateChanged(daybook.listView, 0);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		}
		waitFor(() -> "12".equals(text(daybook, "today")));
		assertEquals("150.", text(daybook, "money"));
		assertTrue(requestsOf("399008").contains("\"pageNow\":\"2\""));

		View first = row(daybook.listView, 0);
		assertEquals("6222********7890", rowText(first, "cardno"));
		first.findViewById(first.getResources().getIdentifier("deal_detail", "id", daybook.getPackageName())).performClick();
		Intent open = nextStarted(daybook);
		assertEquals(SmallTicketAcitivity.class.getName(), open.getComponent().getClassName());
		SmallTicketAcitivity ticket = launch(SmallTicketAcitivity.class, open);
		waitFor(() -> text(ticket, "merName").length() > 0);
		assertEquals("测试商户", text(ticket, "merName"));
		assertEquals("12.50元", text(ticket, "cash"));
		assertEquals("T0000001", text(ticket, "deviceNo"));
		assertEquals("L0", text(ticket, "logoNo"));
	}

	/** J21: withdrawals (199041) and top-ups (199040 TXNTYP P), the list filtered by the typed MMdd. */
	@Test
	public void historyListsEachTypeAndFiltersByDate() throws Exception {
		login();
		server.transactions.add(new JSONObject().put("PHONE", PHONE).put("TYPE", "W")
				.put("CREATEDATETIME", "20240310101500").put("PAYAMT", "100.00").put("FEEAMT", "0"));
		record("180003", "P1", "20240310101500", 5000);
		record("180003", "P2", "20240415093000", 3000);

		HistoryActivity cash = launch(HistoryActivity.class, new Intent().putExtra("flag", 1));
		waitFor(() -> cash.listView.getAdapter() != null);
		assertEquals("提款记录", text(cash, "history_title"));
		View w = row(cash.listView, 0);
		assertEquals("普通提款", rowText(w, "value2Txt"));
		assertEquals("￥100.00元", rowText(w, "value3Txt"));

		HistoryActivity topUps = launch(HistoryActivity.class, new Intent().putExtra("flag", 3));
		waitFor(() -> topUps.listView.getAdapter() != null);
		assertTrue(requestsOf("199040").contains("\"TXNTYP\":\"P\""));
		assertEquals(2, topUps.listView.getAdapter().getCount());
		type(topUps, "searchDate", "0415");
		assertEquals(1, topUps.listView.getAdapter().getCount());
		View p = row(topUps.listView, 0);
		assertEquals("20240415 09:30", rowText(p, "value1Txt"));
		assertEquals("充值成功", rowText(p, "value4Txt"));
	}

	/** J22: the e-ticket page of the LOGNO (199009), then sent to a phone (399019). */
	@Test
	public void ticketPageShownAndSentToPhone() throws Exception {
		login();
		JSONObject t = record("180001", "L7", "20240310101500", 1250);
		ShowTicketActivity show = launch(ShowTicketActivity.class,
				new Intent().putExtra("logNo", "L7").putExtra("date", "2024-03-10"));
		String url = shadowOf((WebView) view(show, "webview")).getLastLoadedUrl();
		assertTrue(url, url.endsWith("/mobileServer/199009/L7"));
		String page = get(url);
		assertTrue(page, page.contains("L7") && page.contains("12.50"));

		clickText(show, "发送电子小票");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		AlertDialog phoneDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) phoneDialog.findViewById(show.getResources().getIdentifier("dialogText", "id",
				show.getPackageName()))).setText("13912345678");
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> show.isFinishing());
		assertEquals("小票信息已发送到手机，请查看", ShadowToast.getTextOfLatestToast());
		assertEquals("13912345678", t.optString("SENTTO"));
		assertTrue(requestsOf("399019").contains("\"TYPE\":\"4\""));
	}

	/** J23: the ticket to re-sign (199029) → drawn signature → preview → FTP upload → 199030; it leaves the list. */
	@Test
	public void resignUploadsSignatureAndTicketLeavesList() throws Exception {
		login();
		JSONObject t = record("180001", "L9", "20240310101500", 1250);
		ActivityController<ResignTicketListActivity> listController = Robolectric
				.buildActivity(ResignTicketListActivity.class, new Intent()).setup();
		ResignTicketListActivity list = listController.get();
		waitFor(() -> list.adapter != null);
		View ticket = row(list.listView, 0);
		assertEquals("12.50元", rowText(ticket, "amountText"));
		ticket.findViewById(list.getResources().getIdentifier("resignBtn", "id", list.getPackageName())).performClick();

		Intent signIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		SignatureActivity sign = launch(SignatureActivity.class, signIntent);
		assertEquals("您本次消费: 12.50元", text(sign, "cash"));
		View pad = view(sign, "signature");
		draw(pad, 10, 10, 60, 40);
		draw(pad, 20, 50, 80, 20);
		clickText(sign, "确定");
		Intent previewIntent = shadowOf(sign).getNextStartedActivityForResult().intent;
		ShowSignatureActivity preview = launch(ShowSignatureActivity.class, previewIntent);
		clickText(preview, "确定");
		waitFor(() -> preview.isFinishing());
		assertEquals("小票重签成功,请等待审核", ShadowToast.getTextOfLatestToast());

		String path = "sign/202403/10/20240310101500_" + PHONE + ".png";
		assertEquals(path, t.getString("ELESIGNA"));
		assertTrue(requestsOf("199030").contains("\"LOGNO\":\"L9\""));
		byte[] png = Files.readAllBytes(new File(server.ftpRoot, path).toPath());
		assertEquals('P', png[1]);

		shadowOf(sign).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
		assertTrue(sign.isFinishing());
		listController.pause().resume();
		waitFor(() -> "暂无需重签的小票".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.adapter.getCount());
	}

	private static void draw(View pad, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** A day or a history with no records says so. */
	@Test
	public void emptyRecordsSaySo() throws Exception {
		login();
		launch(DaybookActivity.class);
		waitFor(() -> "暂无交易信息".equals(ShadowToast.getTextOfLatestToast()));
		launch(HistoryActivity.class, new Intent().putExtra("flag", 4));
		waitFor(() -> "暂无历史信息".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(requestsOf("199040").contains("\"TXNTYP\":\"T\""));
	}

	/** The ticket is not sent to an empty or malformed phone number. */
	@Test
	public void ticketRefusesBadPhone() throws Exception {
		login();
		record("180001", "L7", "20240310101500", 1250);
		ShowTicketActivity show = launch(ShowTicketActivity.class, new Intent().putExtra("logNo", "L7"));
		int field = show.getResources().getIdentifier("dialogText", "id", show.getPackageName());
		for (String[] c : new String[][] { { "", "请输入手机号" }, { "1391234", "请输入正确的手机号" } }) {
			clickText(show, "发送电子小票");
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(field)).setText(c[0]);
			clickDialog(DialogInterface.BUTTON_POSITIVE);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		assertFalse(show.isFinishing());
		assertEquals("", requestsOf("399019"));
	}

	/** A signature of fewer than two strokes is refused before any upload. */
	@Test
	public void signatureWithOneStrokeRefused() throws Exception {
		login();
		record("180001", "L9", "20240310101500", 1250);
		java.util.HashMap<String, String> map = new java.util.HashMap<String, String>();
		map.put("LOGNO", "L9");
		SignatureActivity sign = launch(SignatureActivity.class,
				new Intent().putExtra("cash", "12.50").putExtra("map", map));
		draw(view(sign, "signature"), 10, 10, 60, 40);
		clickText(sign, "确定");
		ShowSignatureActivity preview = launch(ShowSignatureActivity.class,
				shadowOf(sign).getNextStartedActivityForResult().intent);
		clickText(preview, "确定");
		assertEquals("签名笔画太少，请返回重新签名", ShadowToast.getTextOfLatestToast());
		assertFalse(preview.isFinishing());
		assertEquals("", requestsOf("199030"));
	}
}
