/*
 * Codes come from one process-wide atomic counter, so concurrent callers never share a value; the
 * first call returns 1, and numbering starts over in each new process.
 */
package com.mivorio.dev607411.app862272;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not match each other: PendingIntent matching
 * ignores extras, so each one that carries its own extras needs a code of its own.
 */
public final class PendingIntentIds
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private PendingIntentIds()
	{
	}

	public static int next()
	{
		return lastId.incrementAndGet();
	}
}
