package com.qualalix.dj.hamida;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh request codes, so PendingIntents made for different requests are not merged.
 */
public class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Returns a number not returned before in this process.
	 */
	public static int next() {
		// The first id is 1. After Integer.MAX_VALUE calls it wraps to negative numbers.
		return lastId.incrementAndGet();
	}
}
