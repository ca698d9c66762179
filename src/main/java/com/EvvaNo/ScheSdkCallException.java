package com.EvvaNo;

/**
 * A failed call: the HTTP status or SDK error code, the service's internal code, and a message.
 */
public class ScheSdkCallException extends Exception {
	/**
	 * "ret" values that the service answers: a wrong sig gets RET_SIG_ERROR and a missing tsc gets
	 * RET_MISSING_PARAM.
	 */
	public static final int RET_MISSING_PARAM = 1001;
	public static final int RET_SIG_ERROR = 1002;
	public static final int RET_BAD_REQUEST = 1003;

	private final int errorCode;
	private final int internalErrorCode;
	private final String errorMessage;

	public ScheSdkCallException(int errorCode, int internalErrorCode, String message) {
		super(message);
		this.errorCode = errorCode;
		this.internalErrorCode = internalErrorCode;
		// Kept apart from getMessage, but both hold the same text.
		this.errorMessage = message;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getInternalErrorCode() {
		return internalErrorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * The text for a "ret" code that the scheduling service answers.
	 */
	public static String getErrMessageByErrCode(int ret) {
		switch (ret) {
		case RET_MISSING_PARAM:
			return "缺少请求参数";
		case RET_SIG_ERROR:
			return "签名校验失败";
		case RET_BAD_REQUEST:
			return "请求格式错误";
		default:
			// Any other code is shown by number: 77 gives "未知错误 77".
			return "未知错误 " + ret;
		}
	}
}
