package server;

import com.rennetro.pos.util.crypto.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the backend: the gateway (port 30001, requestParam = code + CryptoHelper.encrypt(json),
 * encrypted JSON replies), the mobile server (port 30002, code + content, plain JSON and HTML pages,
 * its Date header as server time) and the FTP server for signature pictures. It keeps accounts,
 * merchants, readers, work keys, transactions and uploads, and computes each reply from them.
 */
public class PosServer {

	public static final int FTP_PORT = 2121;
	public static final String FTP_USER = "signer";
	public static final String FTP_PASSWORD = "signer";

	/** Every request received: {code, json}. */
	public final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Terminal number → reader model (DEVICEMODENAME), the operator's reader inventory. */
	public final Map<String, String> terminals = new LinkedHashMap<String, String>();
	public final Map<String, String> smsCodes = new LinkedHashMap<String, String>();
	/** Terminal number → {PIK, MAK, TDK} clear keys issued at sign-in. */
	public final Map<String, String[]> workKeys = new LinkedHashMap<String, String[]>();
	/** Terminal number → MAC key injected into that reader, for readers that MAC with their own key. */
	public final Map<String, String> readerMacKeys = new LinkedHashMap<String, String>();
	public final List<JSONObject> transactions = new ArrayList<JSONObject>();
	public final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
	public final File ftpRoot;
	/** Versions below this one must update (199015/399102 STATE "1"); others may (STATE "0"). */
	public String minVersion = "1.0";
	/** The update package served at DOWNLOADURL (4 KiB, as FILESIZE says). */
	public byte[] apk = new byte[4096];

	private final Random random = new Random();
	private HttpServer gateway;
	private HttpServer mobile;
	private FtpServer ftp;

	public PosServer() throws Exception {
		ftpRoot = Files.createTempDirectory("posftp").toFile();
	}

	public static PosServer start() throws Exception {
		PosServer server = new PosServer();
		String host = System.getProperty("pos.host", "127.0.0.1");
		server.gateway = HttpServer.create(new InetSocketAddress(host, 30001), 0);
		server.gateway.createContext("/", server::gateway);
		server.gateway.start();
		server.mobile = HttpServer.create(new InetSocketAddress(host, 30002), 0);
		server.mobile.createContext("/", server::mobile);
		server.mobile.start();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(host);
		listener.setPort(FTP_PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(FTP_USER);
		user.setPassword(FTP_PASSWORD);
		user.setHomeDirectory(server.ftpRoot.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server.ftp = factory.createServer();
		server.ftp.start();
		return server;
	}

	public void stop() {
		gateway.stop(0);
		mobile.stop(0);
		ftp.stop();
	}

	/** Adds a registered account with its merchant record. */
	public JSONObject addAccount(String phone, String password) throws Exception {
		JSONObject a = new JSONObject();
		a.put("PASSWORD", password);
		a.put("MERCNAME", "");
		a.put("ACCOUNTNAME", "");
		a.put("ACCOUNTNO", "");
		a.put("BANKNAME", "");
		a.put("BANKCODE", "");
		a.put("BRANCHBANKNAME", "");
		a.put("IDCARD", "");
		a.put("STATUS", "0");
		a.put("MERTYPE", "1");
		a.put("MERLEV", "A");
		a.put("BALANCE", 0L);
		a.put("FROZEN", 0L);
		a.put("USERPIC", "");
		a.put("DEVICES", new JSONArray());
		accounts.put(phone, a);
		return a;
	}

	// ---------------------------------------------------------------- transport

	private void gateway(HttpExchange ex) {
		try {
			String param = form(read(ex), true).get("requestParam");
			String code = param.substring(0, 6);
			JSONObject req = new JSONObject(CryptoHelper.decrypt(param.substring(6)));
			requests.add(new String[] { code, req.toString() });
			JSONObject rsp;
			synchronized (this) {
				rsp = handle(code, req);
			}
			send(ex, 200, "text/plain; charset=UTF-8", CryptoHelper.encrypt(rsp.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private void mobile(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.contains("/199009/")) {
				send(ex, 200, "text/html; charset=UTF-8", ticketPage(path.substring(path.lastIndexOf('/') + 1)));
				return;
			}
			if ("GET".equals(ex.getRequestMethod())) {
				byte[] file = path.startsWith("/pic/") ? pictures.get(path.substring(5)) : path.endsWith(".apk") ? apk : null;
				send(ex, path.endsWith("mobileServer") || file != null ? 200 : 404, "application/octet-stream",
						file != null ? file : new byte[0]);
				return;
			}
			String body = read(ex);
			boolean encoded = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).contains("urlencoded")
					&& !body.contains("content={");
			Map<String, String> f = form(body, encoded);
			String code = f.get("code");
			String content = f.get("content");
			requests.add(new String[] { code, content });
			if ("300626".equals(code) || "199023".equals(code) || "300137".equals(code)) {
				send(ex, 200, "text/html; charset=UTF-8", "<html><body><h3>" + ("300626".equals(code) ? "帮助" : "消息中心")
						+ "</h3><p>" + content + "</p></body></html>");
				return;
			}
			JSONObject rsp;
			synchronized (this) {
				rsp = handle(code, new JSONObject(content.replace("'", "\"")));
			}
			send(ex, 200, "application/json; charset=UTF-8", rsp.toString());
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	private static String read(HttpExchange ex) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static Map<String, String> form(String body, boolean decode) throws Exception {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (!decode && body.startsWith("code=") && body.contains("&content=")) {
			int i = body.indexOf("&content=");
			map.put("code", body.substring(5, i));
			map.put("content", body.substring(i + 9));
			return map;
		}
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws Exception {
		send(ex, status, type, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------- requests

	private JSONObject handle(String code, JSONObject q) throws Exception {
		String phone = q.optString("PHONENUMBER");
		JSONObject a = accounts.get(phone);
		switch (code) {
		case "399018": { // SMS code
			boolean known = a != null;
			if ("1".equals(q.optString("TYPE")) == known) {
				return fail(known ? "该手机号已注册" : "该手机号未注册");
			}
			smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
			return ok();
		}
		case "399001": // register
			if (a != null) {
				return fail("该手机号已注册");
			}
			if (!q.optString("MSGCODE").equals(smsCodes.get(phone))) {
				return fail("验证码错误");
			}
			if (!q.optString("PASSWORD").equals(q.optString("CPASSWORD"))) {
				return fail("两次密码不一致");
			}
			smsCodes.remove(phone);
			addAccount(phone, q.optString("PASSWORD"));
			return ok();
		case "399102": { // log in
			if (a == null || !a.getString("PASSWORD").equals(q.optString("PASSWORD"))) {
				return fail("手机号或密码错误");
			}
			JSONObject r = ok();
			r.put("DEVICE", devices(a, false));
			r.put("STATE0", a.getString("STATUS"));
			r.put("OPSTATE", "0");
			r.put("MERUNID", phone);
			version(r, q, "STATE1");
			return r;
		}
		case "199015":
			return version(ok(), q, "STATE");
		case "199003": { // change or reset the password
			if (a == null) {
				return fail("该手机号未注册");
			}
			if (q.optString("MSGCODE").length() > 0 ? !q.optString("MSGCODE").equals(smsCodes.get(phone))
					: !a.getString("PASSWORD").equals(q.optString("OLDPASSWORD"))) {
				return fail(q.optString("MSGCODE").length() > 0 ? "验证码错误" : "原密码错误");
			}
			smsCodes.remove(phone);
			a.put("PASSWORD", q.optString("NEWPASSWORD"));
			return ok();
		}
		}
		// 399019's PHONENUMBER is the phone the ticket goes to, not an account.
		if (a == null && phone.length() > 0 && !"399019".equals(code)) {
			return fail("该手机号未注册");
		}
		switch (code) {
		case "300002": { // merchant and account
			JSONObject r = ok();
			long balance = a.getLong("BALANCE");
			r.put("MERCNAME", a.getString("MERCNAME"));
			r.put("ACCOUNTNO", a.getString("ACCOUNTNO"));
			r.put("ACCOUNTNAME", a.getString("ACCOUNTNAME"));
			r.put("BRANCHBANKNAME", a.getString("BRANCHBANKNAME"));
			r.put("TOTALABLEAMT", yuan(balance));
			r.put("TOTALFROZENAMT", yuan(a.getLong("FROZEN")));
			r.put("HFROZENAMT", yuan(a.getLong("FROZEN")));
			r.put("SIGNNUM", String.valueOf(unsigned(phone).size()));
			r.put("DEVICES", devices(a, true));
			r.put("STATE", a.getString("STATUS"));
			r.put("OPSTATE", "0");
			r.put("SUPERSTATE", "1");
			r.put("BALANCE", yuan(balance));
			r.put("MERTYPE", a.getString("MERTYPE"));
			r.put("USERPIC", a.getString("USERPIC"));
			r.put("MERLEV", a.getString("MERLEV"));
			r.put("ACCOUNTSTATE", a.optBoolean("FROZENACCOUNT") ? "2" : "0".equals(a.getString("STATUS")) ? "0" : "1");
			r.put("PROBABLEAMT", yuan(balance));
			return r;
		}
		case "199025": { // withdrawal
			if (!a.getString("PASSWORD").equals(q.optString("PASSWORD"))) {
				return fail("密码错误");
			}
			long cents = cents(q.optString("TIXIANAMT"));
			if (cents <= 0 || cents > a.getLong("BALANCE")) {
				return fail("余额不足");
			}
			a.put("BALANCE", a.getLong("BALANCE") - cents);
			JSONObject t = new JSONObject();
			t.put("PHONE", phone);
			t.put("TYPE", "W");
			t.put("CREATEDATETIME", now("yyyyMMddHHmmss"));
			t.put("PAYAMT", yuan(cents));
			t.put("FEEAMT", "0");
			transactions.add(t);
			return ok("提现申请已提交");
		}
		case "199036": { // real-name information
			JSONObject r = ok();
			for (String k : new String[] { "MERCNAME", "ACCOUNTNAME", "SCOBUS", "ADDRESS", "BANKNAME", "BANKCODE",
					"BRANCHBANKNAME", "ACCOUNTNO", "TERMNO", "IDCARD", "CITYCODE", "PROVINCECODE" }) {
				// What the merchant hasn't filled in yet goes out empty.
				r.put(k, a.optString(k));
			}
			// Before real-name details are saved, the terminal is the merchant's preferred bound reader.
			JSONArray bound = a.getJSONArray("DEVICES");
			for (int i = 0; i < bound.length(); i++) {
				if (r.getString("TERMNO").isEmpty() && "1".equals(bound.getJSONObject(i).optString("ISFIRST"))) {
					r.put("TERMNO", bound.getJSONObject(i).getString("DEVICENO"));
				}
			}
			r.put("STATUS", a.getString("STATUS"));
			r.put("OPSTATE", "0");
			return r;
		}
		case "199037": { // terminal number → reader model
			String model = terminals.get(q.optString("TERMID"));
			if (model == null) {
				return fail("终端号不存在");
			}
			JSONObject r = ok();
			r.put("DEVICEMODENAME", model);
			return r;
		}
		case "199031":
			return list(rows("PROVINCENAME", "PROVINCECODE", "北京", "11", "上海", "31", "广东", "44"));
		case "199032":
			return list(cities(q.optString("PROVINCECODE")));
		case "199033":
			return list(rows("BANKNAME", "BANKCODE", "中国工商银行", "102", "中国农业银行", "103", "中国银行", "104",
					"中国建设银行", "105"));
		case "199038": {
			JSONArray models = new JSONArray();
			for (String m : new java.util.TreeSet<String>(terminals.values())) {
				models.put(new JSONObject().put("DEVICEMODENAME", m).put("PICTURE", "http://"
						+ System.getProperty("pos.host", "127.0.0.1") + ":30002/pic/" + m));
			}
			return list(models);
		}
		case "300003": { // real-name details
			for (String[] k : new String[][] { { "USERNAME", "ACCOUNTNAME" }, { "IDNUMBER", "IDCARD" },
					{ "MERNAME", "MERCNAME" }, { "SCOBUS", "SCOBUS" }, { "MERADDRESS", "ADDRESS" },
					{ "ACCOUNTNAME", "ACCOUNTNAME" }, { "PROVINCEID", "PROVINCECODE" }, { "CITYID", "CITYCODE" },
					{ "BANKID", "BANKCODE" }, { "BRANCHBANKNAME", "BRANCHBANKNAME" }, { "ACCOUNTNO", "ACCOUNTNO" },
					{ "TERMNO", "TERMNO" }, { "MERTYPE", "MERTYPE" } }) {
				a.put(k[1], q.optString(k[0]));
			}
			return ok();
		}
		case "300001": { // picture upload
			byte[] jpeg = android.util.Base64.decode(q.optString("PHOTOS"), android.util.Base64.DEFAULT);
			if (jpeg.length == 0) {
				return fail("图片为空");
			}
			pictures.put(phone + "/" + q.optString("PICNAME"), jpeg);
			if ("2".equals(q.optString("PHOTOTYPE"))) {
				a.put("USERPIC", "http://" + System.getProperty("pos.host", "127.0.0.1") + ":30002/pic/" + phone + "/"
						+ q.optString("PICNAME"));
			}
			return ok("上传成功");
		}
		case "199726": // real-name submitted for review
			if (a.optString("IDCARD").length() == 0) {
				return fail("请先填写实名信息");
			}
			a.put("STATUS", "1");
			return ok();
		case "300005": {
			JSONObject r = ok();
			r.put("STATE", a.optString("LIMITSTATE", "0"));
			r.put("SOCIALNUMBER", a.optString("SOCIALNUMBER"));
			r.put("BUSINESSNUMBER", a.optString("BUSINESSNUMBER"));
			return r;
		}
		case "300006":
			a.put("SOCIALNUMBER", q.optString("SOCIALNUMBER"));
			a.put("BUSINESSNUMBER", q.optString("BUSINESSNUMBER"));
			a.put("LIMITSTATE", "1");
			return ok("提额申请已提交");
		case "310010":
			if (!q.optString("ACCOUNTNO").equals(q.optString("CONFIRMACCOUNTNO"))) {
				return fail("两次账号不一致");
			}
			for (String k : new String[] { "ACCOUNTNAME", "BRANCHBANKNAME", "ACCOUNTNO" }) {
				a.put(k, q.optString(k));
			}
			a.put("PROVINCECODE", q.optString("PROVINCEID"));
			a.put("CITYCODE", q.optString("CITYID"));
			a.put("BANKCODE", q.optString("BANKID"));
			a.put("STATUS", "5");
			return ok();
		case "310012": {
			String newPhone = q.optString("NEWPHONENUMBER");
			if (!a.getString("PASSWORD").equals(q.optString("PASSWORD"))
					|| !a.optString("IDCARD").equals(q.optString("IDCARD"))
					|| !a.optString("ACCOUNTNO").equals(q.optString("ACCOUNTNO"))) {
				return fail("身份信息不符");
			}
			if (accounts.containsKey(newPhone)) {
				return fail("该手机号已注册");
			}
			accounts.put(newPhone, accounts.remove(phone));
			return ok();
		}
		case "310011": {
			JSONObject rate = new JSONObject().put("RATE", "0.78").put("NAME", "标准费率").put("ID", "1");
			return list(new JSONArray().put(rate));
		}
		case "199016": { // bind or set the preferred reader
			String no = q.optString("DEVICENO");
			if (!terminals.containsKey(no)) {
				return fail("终端号不存在");
			}
			JSONArray devs = a.getJSONArray("DEVICES");
			JSONObject found = null;
			for (int i = 0; i < devs.length(); i++) {
				JSONObject d = devs.getJSONObject(i);
				if ("1".equals(q.optString("ISFIRST"))) {
					d.put("ISFIRST", "0");
				}
				if (no.equals(d.getString("DEVICENO"))) {
					found = d;
				}
			}
			if (found == null) {
				if (owner(no) != null) {
					return fail("该设备已被绑定");
				}
				found = new JSONObject().put("DEVICENO", no);
				devs.put(found);
			}
			found.put("ISFIRST", devs.length() == 1 ? "1" : q.optString("ISFIRST"));
			return ok();
		}
		case "199017": {
			JSONArray devs = a.getJSONArray("DEVICES");
			for (int i = 0; i < devs.length(); i++) {
				if (q.optString("DEVICENO").equals(devs.getJSONObject(i).getString("DEVICENO"))) {
					devs.remove(i);
					return ok();
				}
			}
			return fail("该设备未绑定");
		}
		case "170000": { // sign-in: new work keys for the terminal
			String term = q.optString("TERMINALNUMBER");
			if (!terminals.containsKey(term)) {
				return fail("终端号不存在");
			}
			String[] keys = { key(16), key(8), key(16) };
			workKeys.put(term, keys);
			JSONObject r = ok();
			r.put("PIK", keys[0] + check(keys[0]));
			r.put("MAK", keys[1] + check(keys[1]));
			r.put("TDK", keys[2] + check(keys[2]));
			return r;
		}
		case "180001":
		case "180002":
		case "180003":
		case "180004":
		case "180005":
			return trade(code, phone, a, q);
		case "310013": {
			JSONObject t = txn(q.optString("HOSTTRANSSSN"));
			if (t == null) {
				return fail("交易不存在");
			}
			t.put("PAYSTATE", "1");
			JSONObject r = ok();
			r.put("PAYSTATE", "1");
			r.put("SUPERSTATE", "1");
			return r;
		}
		case "199030": {
			JSONObject t = txn(q.optString("LOGNO"));
			if (t == null) {
				return fail("交易不存在");
			}
			t.put("ELESIGNA", q.optString("ELESIGNA"));
			return ok("签名已提交");
		}
		case "399066": {
			JSONObject t = txn(q.optString("LOGNO"));
			if (t == null) {
				return fail("交易不存在");
			}
			JSONObject r = ok();
			r.put("MERCNAM", accounts.get(t.getString("PHONE")).getString("MERCNAME"));
			r.put("MERCID", t.getString("PHONE"));
			r.put("TXNTYP", "消费");
			r.put("TXNDATE", t.getString("SYSDAT"));
			r.put("TXNAMT", t.getString("TXNAMT"));
			r.put("ISSINSID", "");
			r.put("TERMSSN", t.getString("TERMINALNUMBER"));
			return r;
		}
		case "399019":
			if (!q.optString("PHONENUMBER").matches("1\\d{10}") || txn(q.optString("TRANSNO")) == null) {
				return fail("手机号或交易号错误");
			}
			txn(q.optString("TRANSNO")).put("SENTTO", q.optString("PHONENUMBER"));
			return ok("小票已发送");
		case "199014":
			return q.optString("CONTENT").length() == 0 ? fail("内容为空") : ok();
		case "399008": { // day book, ten a page
			int page = Math.max(1, q.optInt("pageNow", 1));
			JSONArray all = new JSONArray();
			for (JSONObject t : transactions) {
				if (phone.equals(t.getString("PHONE")) && "180001".equals(t.optString("TRANCODE"))) {
					all.put(t);
				}
			}
			JSONArray pageRows = new JSONArray();
			for (int i = (page - 1) * 10; i < Math.min(all.length(), page * 10); i++) {
				pageRows.put(all.get(i));
			}
			return list(pageRows);
		}
		case "199041": {
			JSONArray rows = new JSONArray();
			for (JSONObject t : transactions) {
				if (phone.equals(t.getString("PHONE")) && "W".equals(t.optString("TYPE"))) {
					rows.put(t);
				}
			}
			return list(rows);
		}
		case "199040": {
			String type = "C".equals(q.optString("TXNTYP")) ? "180004" : "P".equals(q.optString("TXNTYP")) ? "180003"
					: "180005";
			JSONArray rows = new JSONArray();
			for (JSONObject t : transactions) {
				if (phone.equals(t.getString("PHONE")) && type.equals(t.optString("TRANCODE"))) {
					rows.put(t);
				}
			}
			return list(rows);
		}
		case "199029":
			return list(new JSONArray(unsigned(phone)));
		}
		return fail("不支持的交易");
	}

	private JSONObject trade(String code, String phone, JSONObject a, JSONObject q) throws Exception {
		String term = q.optString("TERMINALNUMBER");
		String[] keys = workKeys.get(term);
		if (keys == null) {
			return fail("终端未签到");
		}
		String id = q.optString("PSAMCARDNO").length() > 0 ? q.optString("PSAMCARDNO") : term;
		StringBuilder idHex = new StringBuilder();
		for (char c : id.toCharArray()) {
			idHex.append(String.format("%02X", (int) c));
		}
		String macInput = code + ("180002".equals(code) ? "" : q.optString("CTXNAT")) + q.optString("TSEQNO")
				+ q.optString("TTXNTM") + q.optString("TTXNDT");
		String mak = readerMacKeys.containsKey(term) ? readerMacKeys.get(term) : keys[1];
		// Some readers leave the id's first two characters (the "UN" prefix) out of the MAC.
		if (!macMatches(mak, macInput + idHex, q.optString("MAC"))
				&& !macMatches(mak, macInput + idHex.substring(Math.min(4, idHex.length())), q.optString("MAC"))) {
			return fail("MAC校验错误");
		}
		String logNo = now("yyMMddHHmmss") + String.format("%04d", transactions.size());
		long cents = q.optString("CTXNAT").length() > 0 ? Long.parseLong(q.optString("CTXNAT")) : 0;
		JSONObject t = new JSONObject();
		t.put("PHONE", phone);
		t.put("TRANCODE", code);
		t.put("LOGNO", logNo);
		t.put("SYSDAT", now("yyyyMMddHHmmss"));
		t.put("TXNAMT", String.valueOf(cents));
		t.put("ACTUALAMT", yuan(cents));
		t.put("TXNSTS", "1");
		t.put("CRDNO", pan(keys[2], q.optString("TRACK")));
		t.put("TERMINALNUMBER", term);
		t.put("ELESIGNA", q.optString("ELESIGNA"));
		t.put("TTXNDT", q.optString("TTXNDT"));
		transactions.add(t);
		JSONObject r = ok("交易成功");
		r.put("LOGNO", logNo);
		r.put("TTXNDT", q.optString("TTXNDT"));
		if ("180001".equals(code)) {
			a.put("BALANCE", a.getLong("BALANCE") + cents);
		}
		if ("180002".equals(code)) {
			r.put("BALINF", String.format("%012d", 100000L));
		}
		return r;
	}

	// ---------------------------------------------------------------- helpers

	private JSONArray devices(JSONObject a, boolean full) throws Exception {
		JSONArray out = new JSONArray();
		JSONArray devs = a.getJSONArray("DEVICES");
		for (int i = 0; i < devs.length(); i++) {
			JSONObject d = devs.getJSONObject(i);
			JSONObject o = new JSONObject().put("ISFIRST", d.getString("ISFIRST")).put("DEVICENO", d.getString("DEVICENO"))
					.put("DEVICETYPE", terminals.get(d.getString("DEVICENO")));
			if (full) {
				o.put("IMAGEPATH", "").put("PAYSTATE", "1").put("MONEY", yuan(a.getLong("BALANCE")));
			}
			out.put(o);
		}
		return out;
	}

	private String owner(String deviceNo) throws Exception {
		for (Map.Entry<String, JSONObject> e : accounts.entrySet()) {
			JSONArray devs = e.getValue().getJSONArray("DEVICES");
			for (int i = 0; i < devs.length(); i++) {
				if (deviceNo.equals(devs.getJSONObject(i).getString("DEVICENO"))) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	private List<JSONObject> unsigned(String phone) throws Exception {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : transactions) {
			if (phone.equals(t.getString("PHONE")) && "180001".equals(t.optString("TRANCODE"))
					&& t.optString("ELESIGNA").length() == 0) {
				rows.add(new JSONObject().put("TRANSAMT", t.getString("ACTUALAMT")).put("LOGNO", t.getString("LOGNO"))
						.put("PICPATH", "sign/" + t.getString("SYSDAT").substring(0, 6) + "/" + t.getString("SYSDAT").substring(6, 8)
								+ "/" + t.getString("SYSDAT") + "_" + phone + ".png")
						.put("DATETIME", t.getString("SYSDAT")).put("CARDNO", t.getString("CRDNO"))
						.put("REASON", "签名缺失"));
			}
		}
		return rows;
	}

	private JSONObject txn(String logNo) throws Exception {
		for (JSONObject t : transactions) {
			if (logNo.equals(t.optString("LOGNO"))) {
				return t;
			}
		}
		return null;
	}

	private JSONObject version(JSONObject r, JSONObject q, String stateKey) throws Exception {
		String current = q.optString("VERSIONCODE", "1.0");
		r.put("VERSIONNUM", "2.0");
		r.put("DOWNLOADURL", "http://" + System.getProperty("pos.host", "127.0.0.1") + ":30002/pos.apk?v=2.0&amp;t=1");
		r.put(stateKey, "2.0".equals(current) ? "2" : current.compareTo(minVersion) < 0 ? "1" : "0");
		r.put("VERSIONDETAIL", "新版本 2.0");
		r.put("FILESIZE", "4096");
		return r;
	}

	private static JSONArray cities(String province) throws Exception {
		return rows("CITYNAME", "CITYCODE", province + "01市", province + "01", province + "02市", province + "02");
	}

	private static JSONArray rows(String nameKey, String codeKey, String... pairs) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < pairs.length; i += 2) {
			out.put(new JSONObject().put(nameKey, pairs[i]).put(codeKey, pairs[i + 1]).put("SHOWBANKNAME", pairs[i]));
		}
		return out;
	}

	/** A list reply; the key is the one the app's NetworkUtil.parseJsonLists reads. */
	private static JSONObject list(Object rows) throws Exception {
		return ok().put(LIST_KEY, rows);
	}

	public static final String LIST_KEY = "LIST";

	private static JSONObject ok() throws Exception {
		return ok("成功");
	}

	private static JSONObject ok(String msg) throws Exception {
		return new JSONObject().put("RSPCOD", "00").put("RSPMSG", msg);
	}

	private static JSONObject fail(String msg) throws Exception {
		return new JSONObject().put("RSPCOD", "99").put("RSPMSG", msg);
	}

	private static String yuan(long cents) {
		return String.format("%d.%02d", cents / 100, cents % 100);
	}

	private static long cents(String yuan) {
		try {
			return new java.math.BigDecimal(yuan).movePointRight(2).longValue();
		} catch (Exception e) {
			return -1;
		}
	}

	private static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private String ticketPage(String logNo) throws Exception {
		JSONObject t = txn(logNo);
		if (t == null) {
			return "<html><body>交易不存在</body></html>";
		}
		return "<html><body><h3>电子小票</h3><p>流水号 " + logNo + "</p><p>卡号 " + t.getString("CRDNO") + "</p><p>金额 "
				+ t.getString("ACTUALAMT") + "</p><p>时间 " + t.getString("SYSDAT") + "</p></body></html>";
	}

	private String key(int bytes) {
		byte[] k = new byte[bytes];
		random.nextBytes(k);
		return hex(k);
	}

	/** Check value: the first four bytes of the key encrypting eight zero bytes. */
	public static String check(String keyHex) throws Exception {
		return hex(des(Cipher.ENCRYPT_MODE, keyHex, new byte[8])).substring(0, 8);
	}

	/** ANSI X9.9 MAC (DES-CBC, zero IV, zero padding) over the MAC input hex; its first 4 or all 8 bytes match. */
	static boolean macMatches(String makHex, String macInputHex, String mac) throws Exception {
		if (macInputHex.length() % 2 == 1) {
			macInputHex += "0";
		}
		String expected = hex(x99(makHex, bytes(macInputHex)));
		return mac.length() > 0 && expected.startsWith(mac.toUpperCase());
	}

	public static byte[] x99(String keyHex, byte[] data) throws Exception {
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8 && i + j < data.length; j++) {
				block[j] ^= data[i + j];
			}
			block = des(Cipher.ENCRYPT_MODE, keyHex, block);
		}
		return block;
	}

	/** PAN from the track the reader encrypted with the TDK; digits before the separator. */
	private static String pan(String tdkHex, String track) {
		try {
			// A track sent with its length byte in front is one byte longer than its blocks.
			String clear = hex(des(Cipher.DECRYPT_MODE, tdkHex, bytes(track.length() % 16 == 2 ? track.substring(2) : track)));
			int sep = clear.indexOf('D');
			String pan = clear.substring(0, sep > 0 ? sep : Math.min(19, clear.length()));
			return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4);
		} catch (Exception e) {
			return "";
		}
	}

	/** DES with an 8-byte key, triple DES (EDE) with a 16-byte one; ECB. */
	public static byte[] des(int mode, String keyHex, byte[] data) throws Exception {
		byte[] k = bytes(keyHex);
		Cipher c;
		if (k.length == 8) {
			c = Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k, "DES"));
		} else {
			byte[] k24 = new byte[24];
			System.arraycopy(k, 0, k24, 0, 16);
			System.arraycopy(k, 0, k24, 16, 8);
			c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(k24, "DESede"));
		}
		return c.doFinal(data);
	}

	public static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x & 0xff));
		}
		return s.toString();
	}

	public static byte[] bytes(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
