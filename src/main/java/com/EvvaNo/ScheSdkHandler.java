/*
 * Callback: onSuccess gets the body and HTTP status, onFailure the exception.
 */
package com.EvvaNo;

/**
 * 网络请求结果的回调
 */
public interface ScheSdkHandler {
	void onSuccess(String rspContent, int statusCode);

	void onFailure(ScheSdkCallException scee);
}
