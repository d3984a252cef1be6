package com.jalsalix.aussomserver.listener;

/**
 * A long-lived listener of an app, run by the server on its own worker thread.
 */
public interface ClientListenerInt {
	/**
	 * The listener's name, unique within its app; applications.yaml overrides are keyed by it.
	 */
	String getName();

	/**
	 * Runs the listener. Blocks until stop() is called or the listener is done; a throw counts as
	 * a failure that auto-restart may retry.
	 */
	void start() throws Exception;

	/**
	 * Asks the listener to end, so that start() returns.
	 */
	void stop() throws Exception;
}
