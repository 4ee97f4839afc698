/*
 * Stand-in for the old Weibo SDK's StatusesAPI (obfuscated as com.weibo.sdk.android.a.a_2), which
 * no registry serves. update (a(text, lat, long, listener)) posts the status with the token as a
 * form to the statuses/update address (setServer changes it, e.g. to a local server in a test) on
 * a worker thread, and hands the reply or the failure to the request listener.
 */
package com.weibo.sdk.android.a;

import com.weibo.sdk.android.l;
import com.weibo.sdk.android.net.g;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class a_2 {

	private static String server = "https://api.weibo.com/2/statuses/update.json";

	private final com.weibo.sdk.android.a_2 token;

	public static void setServer(String url) {
		server = url;
	}

	public a_2(com.weibo.sdk.android.a_2 token) {
		this.token = token;
	}

	/** update */
	public void a(final String status, final String lat, final String lon, final g listener) {
		new Thread() {
			public void run() {
				try {
					String form = "access_token=" + URLEncoder.encode(token.getToken(), "UTF-8")
							+ "&status=" + URLEncoder.encode(status, "UTF-8")
							+ "&lat=" + URLEncoder.encode(lat, "UTF-8")
							+ "&long=" + URLEncoder.encode(lon, "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(server).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = conn.getOutputStream();
					out.write(form.getBytes("UTF-8"));
					out.close();
					int code = conn.getResponseCode();
					InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					for (int n; in != null && (n = in.read(buf)) > 0; ) {
						body.write(buf, 0, n);
					}
					String reply = body.toString("UTF-8");
					if (code < 400) {
						listener.a(reply);
					} else {
						listener.a(new l(code + " " + reply));
					}
				} catch (Exception ex) {
					listener.a(new l(String.valueOf(ex.getMessage())));
				}
			}
		}.start();
	}
}
