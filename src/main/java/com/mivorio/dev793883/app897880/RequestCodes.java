package com.mivorio.dev793883.app897880;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so two of them never match and replace one another.
 */
public final class RequestCodes
{
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes()
	{
	}

	/**
	 * A new code each call.
	 */
	public static int next()
	{
		return last.incrementAndGet();
	}
}
