/*
 * Sends HTTP requests and reports their outcome to an Android Handler. get and post store the
 * method, URL, form data and files on the instance, then pass the instance to
 * ScheAsyncHttpConnectionManager's submit. run then sends either a GET or a POST, the POST being
 * URL-encoded or multipart depending on whether files are given, and processEntity turns the
 * response into a status-and-body pair for the handler. The static httpSynSendPost instead posts
 * on the calling thread with HttpURLConnection and reports through a ScheSdkHandler callback.
 */
package com.Dallavan.communication;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.Dallavan.Utils.CommonUtil;
import com.Dallavan.Utils.SchePostImageUtility;
import com.Dallavan.common.LOG;
import com.EvvaNo.ScheSdkCallException;
import com.EvvaNo.ScheSdkHandler;
import com.EvvaNo.EvvaNo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class ScheAsyncHttpConnection implements Runnable {
	private static final String TAG = "ScheAsyncHttpConnection";
	public static final String POST_METHOD = "post";
	public static final String GET_METHOD = "get";

	/**
	 * Values stored in method by get and post and switched on in run.
	 */
	private static final int POST_METHOD_INDEX = 1;
	private static final int GET_METHOD_INDEX = 0;

	/**
	 * processEntity treats only 200 and 201 as success; every other status, 202 included, is sent
	 * as DID_OAUTH_ERROR.
	 */
	public static final int GET_SUCCEED_STATUS = 200;
	public static final int POST_SUCCEED_STATUS = 201;
	public static final int PROCESSING_SUCCEED_STATUS = 202;
	public static final int INVALID_ERROR_STATUS = 400;
	public static final int OAUTH_ERROR_STATUS = 401;
	public static final int DATA_ERROR_STATUS = 404;
	public static final int PLATFORM_ERROR_STATUS = 500;

	public static final String ERR_MSG_REQ = "请求异常";
	/**
	 * Message.what codes. DID_START comes first, then either DID_SUCCEED or DID_OAUTH_ERROR with a
	 * String[2] as obj, or DID_ERROR with the thrown exception as obj.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_OAUTH_ERROR = 3;

	private Handler handler;

	private HttpClient httpClient;
	private String url;
	private int method;
	private String data;
	private HashMap<String, File> postFile;
	public static final int TIMEOUTFORHTTPCONNECTION = 10000;

	public ScheAsyncHttpConnection() {
		// new Handler() binds to the calling thread's Looper, so this constructor must run on a
		// thread that has one, and messages are handled on that thread.
		this(new Handler());
	}

	public ScheAsyncHttpConnection(Handler handler) {
		this(handler, true);
	}

	public ScheAsyncHttpConnection(Handler handler,
			boolean prepareHostnameResolver) {
		this.handler = handler;
	}

	public void create(int method, String url, String data,
			HashMap<String, File> postFile) {
		// All fields are set before submit, so run sees this request's values when the manager
		// calls it.
		this.method = method;
		this.url = url;
		this.data = data;
		this.postFile = postFile;
		ScheAsyncHttpConnectionManager.getInstance().submit(this);
	}

	public void get(String url) {
		create(GET_METHOD_INDEX, url, null, null);
	}

	public void post(String url, String data, HashMap<String, File> postFile) {
		create(POST_METHOD_INDEX, url, data, postFile);
	}

	@Override
	public void run() {
		// With a null handler nothing is reported, and outcomes are only logged.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, DID_START));
		} else {
			LOG.d("AsyncHttpConnection_run()",
					"Could not call handler to post DID_START message because it was null.");
		}
		// A new client is built on every run, so no connection is shared between requests; its
		// connections are shut down when the run ends.
		this.httpClient = new DefaultHttpClient();
		// The 10000 ms connection timeout applies to both methods; POST also sets its own 30000 ms
		// socket timeout below.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				TIMEOUTFORHTTPCONNECTION);
		EvvaNo.getInstance().checkProxySetting(httpClient);
		try {
			HttpResponse response = null;

			LOG.d(TAG, "HttpRequest url: " + url + " ,post data = " + data);

			// If method matches neither index, response stays null and the call on it below
			// throws, which the catch reports as DID_ERROR.
			switch (method) {
			case GET_METHOD_INDEX:
				HttpGet getRequest = new HttpGet(url);
				response = httpClient.execute(getRequest);
				break;
			case POST_METHOD_INDEX:
				HttpPost request = new HttpPost(url);
				request.getParams().setParameter("http.socket.timeout", 30000);

				// A null or empty file map falls to the URL-encoded branch.
				if (postFile != null && postFile.size() > 0) {
					request.setHeader("Content-Type",
							"multipart/form-data; boundary=c9152e99a2d6487fb0bfd02adec3aa16");
					
					// The multipart body is built fully in memory, form fields parsed from data
					// first and then the files, in a stream that starts at 100 KB and grows as
					// needed.
					ByteArrayOutputStream paramsHead = new ByteArrayOutputStream(
							1024 * 100);

					SchePostImageUtility.paramToUpload(paramsHead,
							CommonUtil.getParameters(data));

					SchePostImageUtility.imageContentToUpload(paramsHead,
							postFile);

					byte[] buffer = paramsHead.toByteArray();

					Log.d("post", "post length = " + buffer.length);

					ByteArrayEntity body = new ByteArrayEntity(buffer);
					request.setEntity(body);
				} else {
					request.setHeader("Content-Type",
							"application/x-www-form-urlencoded");

					StringEntity entity = new StringEntity(data, "utf-8");
					request.setEntity(entity);
				}

				// With Expect: 100-continue off, the client sends the body at once instead of
				// waiting for the server's interim reply.
				request.getParams().setBooleanParameter(
						"http.protocol.expect-continue", false);

				response = httpClient.execute(request);

				break;
			}
			processEntity(response.getEntity(), response.getStatusLine()
					.getStatusCode());
		} catch (Exception e) {
			if (handler != null) {
				LOG.e(TAG, "ScheAsyncHttpConnection exception happened, msg:"
						+ e.toString());
				handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
			} else {
				LOG.e(TAG,
						"AsyncHttpConnection_run()handler post DID_ERROR because it was null.");
				LOG.e(TAG, "AsyncHttpConnection_run()" + e.toString());
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	private void processEntity(HttpEntity httpEntity, int statusCode)
			throws IllegalStateException, IOException {
		// This reader uses the platform default charset, and readLine drops line breaks, so a body
		// "a\nb" becomes "ab".
		BufferedReader r = new BufferedReader(new InputStreamReader(
				httpEntity.getContent()));
		String result = "";
		String line;

		while ((line = r.readLine()) != null) {
			result = result + line;
		}

		// Index 0 holds the status as text and index 1 the body, for example {"201", "ok"}.
		String getResult[] = new String[2];
		getResult[0] = statusCode + "";
		getResult[1] = result;

		LOG.d(TAG, "statusCode = " + getResult[0]);
		LOG.d(TAG, "result = " + getResult[1]);

		Message message = null;

		if (statusCode == GET_SUCCEED_STATUS
				|| statusCode == POST_SUCCEED_STATUS) {
			// Message.obtain accepts a null handler; in that case the send below is skipped.
			message = Message.obtain(handler, DID_SUCCEED, getResult);
		} else {
			message = Message.obtain(handler, DID_OAUTH_ERROR, getResult);
		}

		if (handler != null) {
			handler.sendMessage(message);
		} else {
			LOG.d("ScheAsyncHttpConnection",
					"AsyncHttpConnection_processEntity() handler was null.");
		}
	}

	// 同步POST数据到服务器，成功时通过handler回调响应内容
	public static boolean httpSynSendPost(String strUrl, String postData,
			ScheSdkHandler handler) {
		HttpURLConnection tConn = null;
		try {
			LOG.i(TAG, "httpSynSendPost 同步拉取服务 并更新");
			URL url = new URL(strUrl);
			tConn = (HttpURLConnection) url.openConnection();
			tConn.setDoOutput(true);
			tConn.setDoInput(true);
			tConn.setUseCaches(false);
			// The connect timeout is 7000 ms and the read timeout 10000 ms.
			tConn.setConnectTimeout(7 * 1000);
			tConn.setReadTimeout(TIMEOUTFORHTTPCONNECTION);
			// Content-length is the UTF-8 byte count, not the character count, so "中" counts as 3.
			byte[] data = postData.getBytes("utf-8");
			tConn.setRequestProperty("Content-length", "" + data.length);
			tConn.setRequestProperty("Content-Type",
					"application/octet-stream");
			tConn.setRequestProperty("Connection", "Keep-Alive");
			tConn.setRequestProperty("Charset", "UTF-8");
			OutputStream os = tConn.getOutputStream();
			os.write(data);
			os.close();
			int state = tConn.getResponseCode();

			// Only 200 counts as success here, unlike processEntity, which also accepts 201.
			if (HttpURLConnection.HTTP_OK == state) {
				StringBuffer builder = new StringBuffer();
				String str = "";
				BufferedReader r = new BufferedReader(new InputStreamReader(
						tConn.getInputStream(), "UTF-8"));
				while ((str = r.readLine()) != null) {
					// Each line gets a trailing "\n", so a body "a\nb" comes back as "a\nb\n".
					builder.append(str).append("\n");
				}
				r.close();
				handler.onSuccess(builder.toString(), state);
				return true;
			}
		} catch (Exception e) {
			LOG.e(TAG, "error = " + e.toString());
		} finally {
			if (tConn != null) {
				tConn.disconnect();
			}
		}

		// Anything but a 200 response reaches onFailure and returns false.
		handler.onFailure(new ScheSdkCallException(-1, -1, ERR_MSG_REQ));
		return false;
	}
}
