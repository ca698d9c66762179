package com.tencent.msdk.communicator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: a working replacement that POSTs JSON on a background thread and hands the
 * body and status, or the network error, to the listener.
 */
public class HttpRequestManager {
	private static final int TIMEOUT_MS = 10000;
	private static final HttpRequestManager sInstance = new HttpRequestManager();

	public static HttpRequestManager getInstance() {
		return sInstance;
	}

	public void postJsonAsync(final String url, final JSONObject json, final int id,
			final IHttpRequestListener listener) {
		new Thread("msdk-http-" + id) {
			@Override
			public void run() {
				int status = 0;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(json.toString().getBytes("UTF-8"));
					out.close();
					status = conn.getResponseCode();
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						byte[] buffer = new byte[4096];
						int read;
						while ((read = in.read(buffer)) != -1) {
							body.write(buffer, 0, read);
						}
						in.close();
					}
				} catch (Exception e) {
					listener.onFailure(e.toString(), status, id);
					return;
				}
				listener.onSuccess(body.toByteArray(), status, id);
			}
		}.start();
	}
}
