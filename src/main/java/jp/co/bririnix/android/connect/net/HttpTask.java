/*
 * Sends form-encoded POSTs on a new thread and reports the outcome to an HttpHandler as a Message.
 * Callers add post and cookie parameters and then call execute. The thread runs post, puts the
 * success flag and the body (or the exception message) into a Bundle under http_post_success and
 * http_response, and sends it to the handler.
 */
package jp.co.bririnix.android.connect.net;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.android.connect.DebugLog;

/**
 * パラメータをPOSTし、結果をHttpHandlerに渡す。
 * 通信は別スレッドで行い、結果はハンドラのスレッドで受け取る。
 */
public class HttpTask {
	private final String mUrl;
	private final HttpHandler mHandler;
	/**
	 * Name/value pairs kept in insertion order, which is the order they appear in the request.
	 */
	private final List<String[]> mPostParams = new ArrayList<String[]>();
	private final List<String[]> mCookieParams = new ArrayList<String[]>();

	public HttpTask(Context ctx, String url, HttpHandler handler) {
		mUrl = url;
		mHandler = handler;
	}

	public void addPostParam(String name, String value) {
		mPostParams.add(new String[]{name, value});
	}

	public void setCookieParam(String name, String value) {
		mCookieParams.add(new String[]{name, value});
	}

	/**
	 * Parameters must be added before execute, because the thread reads the lists when it builds
	 * the request. Each call starts a new thread and sends the same parameters again.
	 */
	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bundle data = new Bundle();
				try {
					String body = post();
					// A null body, from a non-200 status or an empty response, is reported as a
					// failure with an empty response string.
					data.putBoolean("http_post_success", body != null);
					data.putString("http_response", body != null ? body : "");
				} catch (Exception e) {
					DebugLog.e("HttpTask", "post error : " + e);
					data.putBoolean("http_post_success", false);
					// String.valueOf turns a null exception message into the text "null".
					data.putString("http_response", String.valueOf(e.getMessage()));
				}
				Message msg = mHandler.obtainMessage();
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}).start();
	}

	/** 成功(HTTP 200で本文あり)なら本文、それ以外はnull */
	private String post() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (!mCookieParams.isEmpty()) {
				// Cookie pairs are joined with "; " and not URL-encoded, unlike the body.
				con.setRequestProperty("Cookie", join(mCookieParams, "; ", false));
			}
			OutputStream out = con.getOutputStream();
			out.write(join(mPostParams, "&", true).getBytes("UTF-8"));
			out.close();
			// Any status other than 200 returns null without reading the body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0) {
				buf.write(b, 0, n);
			}
			in.close();
			// An empty 200 response is treated the same as a failure.
			return buf.size() > 0 ? buf.toString("UTF-8") : null;
		} finally {
			// The connection is always disconnected, even when writing or reading throws.
			con.disconnect();
		}
	}

	private static String join(List<String[]> params, String separator, boolean encode) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			// The separator goes only between pairs. With encoding, a=1 and b="x y" give
			// a=1&b=x+y.
			if (sb.length() > 0) {
				sb.append(separator);
			}
			// A null value is sent as an empty value, that is "name=" with nothing after it.
			String value = p[1] == null ? "" : p[1];
			sb.append(encode ? URLEncoder.encode(p[0], "UTF-8") : p[0]).append('=');
			sb.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
		}
		return sb.toString();
	}
}
