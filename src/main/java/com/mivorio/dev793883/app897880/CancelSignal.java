package com.mivorio.dev793883.app897880;

/**
 * Asks long work on another thread to stop early. The work polls isCancelled.
 */
public interface CancelSignal
{
	void cancel();

	boolean isCancelled();
}
