package com.mivorio.dev793883.app897880;

/**
 * A CancelSignal that, once cancelled, stays cancelled. Volatile, since cancel comes from the main
 * thread while the worker thread polls.
 */
public class CancelFlag implements CancelSignal
{
	private volatile boolean cancelled;

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
