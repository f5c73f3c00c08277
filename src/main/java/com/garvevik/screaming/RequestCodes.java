package com.garvevik.screaming;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a fresh request code for each PendingIntent, so that two of them never merge.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	static int next() {
		return lastCode.incrementAndGet();
	}
}
