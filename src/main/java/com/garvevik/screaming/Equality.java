package com.garvevik.screaming;

/**
 * Null-safe comparison: two nulls are equal, a null and a value are not.
 */
final class Equality {

	private Equality() {
	}

	static boolean areEqual(Object a, Object b) {
		return (a == null) ? b == null : a.equals(b);
	}
}
