package com.sap.xsa.core.instancemanager.util;

/**
 * Holds two values of independent types, e.g. a version and the time it was fetched.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}
}
