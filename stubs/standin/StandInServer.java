package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the scheduling (dispatch) service and the sign-in SDK's white-list service, which
 * can't be had here. A small HTTP server on 127.0.0.1 and the port that it is given:
 * - POST /v4/getAppIPListByAPN.q answers the sorted list (iplist keyed by apn),
 * - POST /v4/getAppIPList.q the disordered list (iplist an array),
 * - POST /v4/reportClientStat.q records the speed report,
 * each after reading the posted JSON fields and checking their sig; a missing field answers ret
 * 1001, a wrong sig 1002, a body that is not JSON 1003.
 * - POST /whitename/query/ answers ret 0 for an open id on the allow list that it is given, 1 for
 * others.
 * Its ip lists come from the data file that it is given: {"sortByApn": {...}, "disort": [...]}.
 */
public class StandInServer {
	public static final int RET_OK = 0;
	public static final int RET_MISSING_PARAM = 1001;
	public static final int RET_SIG_ERROR = 1002;
	public static final int RET_BAD_REQUEST = 1003;
	public static final int RET_NOT_IN_WHITE_LIST = 1;

	private static final List<String> LIST_FIELDS = Arrays.asList(
			"apptype", "appid", "appkey", "apn", "version", "tsc");
	private static final List<String> REPORT_FIELDS = Arrays.asList(
			"apptype", "appid", "appkey", "uid", "type", "apn", "version", "svrip", "svrport", "stat",
			"costtime", "tsc");

	private final HttpServer server;
	private final JSONObject lists;
	private final Set<String> allowedOpenIds;
	private final List<JSONObject> reports = new ArrayList<JSONObject>();
	private final List<String> requests = new ArrayList<String>();

	public StandInServer(int port, File listsFile, Collection<String> allowedOpenIds)
			throws IOException, JSONException {
		this.lists = new JSONObject(new String(Files.readAllBytes(listsFile.toPath()), "UTF-8"));
		this.allowedOpenIds = new HashSet<String>(allowedOpenIds);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/** The base URL that clients point their endpoint setting at. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The paths requested so far, in order. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	/** The speed reports accepted so far. */
	public synchronized List<JSONObject> getReports() {
		return new ArrayList<JSONObject>(reports);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(path);
		}
		JSONObject answer = new JSONObject();
		try {
			JSONObject fields;
			try {
				fields = new JSONObject(readBody(exchange.getRequestBody()));
			} catch (JSONException e) {
				fields = null;
			}
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 404, "");
				return;
			} else if (fields == null) {
				answer.put("ret", RET_BAD_REQUEST);
			} else if (path.equals("/whitename/query/")) {
				boolean allowed = allowedOpenIds.contains(fields.optString("openid"));
				answer.put("ret", allowed ? RET_OK : RET_NOT_IN_WHITE_LIST);
			} else if (path.equals("/v4/getAppIPListByAPN.q") || path.equals("/v4/getAppIPList.q")) {
				int ret = check(fields, LIST_FIELDS);
				answer.put("ret", ret);
				if (ret == RET_OK) {
					answer.put("version", lists.optString("version", "1"));
					answer.put("iplist", path.equals("/v4/getAppIPListByAPN.q")
							? lists.getJSONObject("sortByApn") : lists.getJSONArray("disort"));
				}
			} else if (path.equals("/v4/reportClientStat.q")) {
				int ret = check(fields, REPORT_FIELDS);
				answer.put("ret", ret);
				if (ret == RET_OK) {
					synchronized (this) {
						reports.add(fields);
					}
				}
			} else {
				send(exchange, 404, "");
				return;
			}
		} catch (JSONException e) {
			send(exchange, 500, e.toString());
			return;
		}
		send(exchange, 200, answer.toString());
	}

	/**
	 * The sig is the lower-case hex MD5 of "key=value" pairs in the field order, values URL-encoded
	 * as UTF-8, joined with "&", then "&" and the app key.
	 */
	private static int check(JSONObject fields, List<String> order) {
		StringBuilder source = new StringBuilder();
		for (String key : order) {
			if (!fields.has(key)) {
				return RET_MISSING_PARAM;
			}
			if (source.length() > 0) {
				source.append('&');
			}
			source.append(key).append('=').append(urlEncode(fields.optString(key)));
		}
		if (!fields.has("sig")) {
			return RET_MISSING_PARAM;
		}
		source.append('&').append(fields.optString("appkey"));
		return md5Hex(source.toString()).equals(fields.optString("sig")) ? RET_OK : RET_SIG_ERROR;
	}

	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			body.write(buffer, 0, read);
		}
		return body.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
