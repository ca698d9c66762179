package com.tencent.msdk.communicator;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: the answer to one request, routed by the id that the caller gave.
 */
public interface IHttpRequestListener {
	void onSuccess(byte[] body, int statusCode, int id);

	void onFailure(String error, int statusCode, int id);
}
