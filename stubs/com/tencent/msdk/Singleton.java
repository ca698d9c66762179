package com.tencent.msdk;

/**
 * STAND-IN for the sign-in SDK (MSDK), which is not in this project and is a sign-in service that
 * can't be had here: one instance, made by create() on the first get().
 */
public abstract class Singleton<T> {
	private T mInstance;

	protected abstract T create();

	public final synchronized T get() {
		if (mInstance == null) {
			mInstance = create();
		}
		return mInstance;
	}
}
