package com.Dallavan.Utils;

/**
 * Two values that a call fills in for its caller, such as getBestIp's ip and port.
 */
public class Pair<F, S> {
	/**
	 * Public and mutable so that the callee can write its results into a Pair that the caller
	 * made.
	 */
	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
