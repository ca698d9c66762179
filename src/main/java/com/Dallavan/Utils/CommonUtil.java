package com.Dallavan.Utils;

import com.Dallavan.common.ScheMapListParams;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CommonUtil {
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * 随机数（tsc 字段）
	 */
	public static String generateNonce() {
		// nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, never negative, so the nonce is digits
		// only, with no minus sign.
		return String.valueOf(sRandom.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * "k=v&k=v", keys and values URL-encoded as UTF-8.
	 */
	public static String generateQueryString(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			// Each entry is joined in the map's own iteration order, so a HashMap gives no fixed
			// field order.
			query.append(urlEncode(entry.getKey())).append('=').append(urlEncode(entry.getValue()));
		}
		return query.toString();
	}

	public static String generateQueryJson(Map<String, String> params) {
		// Every entry becomes a string field; a key that needs escaping, such as "b=", stays a
		// plain JSON key.
		return new JSONObject(params).toString();
	}

	/**
	 * The "key=value" pairs of params in keyOrder, joined with "&", then "&" and the secret: the
	 * secret argument, or when it is null the value that params holds under secretParam. The sig
	 * is the lower-case hex MD5 of that text. With urlEncodeValues each value is URL-encoded as
	 * UTF-8 before joining; both callers (refreshIpList and the speed report) pass true.
	 */
	public static String generateSigFromParamsByListMap(Map<String, String> params, List<String> keyOrder,
			String secret, String secretParam, boolean urlEncodeValues) {
		StringBuilder source = new StringBuilder();
		for (String key : keyOrder) {
			if (source.length() > 0) {
				source.append('&');
			}
			// A key absent from params reads null; urlEncode turns it into "key=", while the
			// unencoded branch appends the text "null".
			String value = params.get(key);
			source.append(key).append('=').append(urlEncodeValues ? urlEncode(value) : value);
		}
		// The secret has no key and is always the last piece.
		source.append('&').append(secret != null ? secret : params.get(secretParam));
		return md5Hex(source.toString());
	}

	/**
	 * The pick test of ipListUtil: list holds the addresses the caller has already rejected, so
	 * an ip passes when there is no list or the list does not hold it.
	 */
	public static boolean strIsInList(String ip, List<String> list) {
		return list == null || !list.contains(ip);
	}

	/**
	 * The fields of a "k=v&k=v" text, URL-decoded, in their order.
	 */
	public static ScheMapListParams getParameters(String query) {
		ScheMapListParams params = new ScheMapListParams();
		// Null or empty text gives an empty list, not an error.
		if (query == null || query.length() == 0) {
			return params;
		}
		try {
			// split drops trailing empty strings, so "a=1&" holds one field.
			for (String field : query.split("&")) {
				int eq = field.indexOf('=');
				// Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c"; "c" alone
				// gives value "".
				String key = eq < 0 ? field : field.substring(0, eq);
				String value = eq < 0 ? "" : field.substring(eq + 1);
				params.add(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return params;
	}

	private static String urlEncode(String value) {
		try {
			// A null value is sent as an empty one.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 keeps the digest positive, and %032x restores leading zeros, so the result
			// is always 32 hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these branches are not expected
			// to run.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
