/*
 * Holds one registered listener with its app and its already resolved enabled and auto-restart
 * settings. All of these are fixed at construction except workerThread, which is volatile so that
 * threads other than the assigning one see its current value.
 */
package com.jalsalix.aussomserver.listener;

import com.jalsalix.aussomserver.ZenvenexServerApp;

/**
 * A registered listener with its app, its resolved restart settings and its worker thread.
 */
public class ClientListener {
	public final ZenvenexServerApp app;
	public final ClientListenerInt listener;
	public final boolean enabled;
	public final boolean autoRestart;
	public final long autoRestartBackoffMs;
	public final int autoRestartMaxAttempts;
	public volatile Thread workerThread;

	public ClientListener(ZenvenexServerApp app, ClientListenerInt listener, boolean enabled, boolean autoRestart,
			long autoRestartBackoffMs, int autoRestartMaxAttempts) {
		this.app = app;
		this.listener = listener;
		this.enabled = enabled;
		this.autoRestart = autoRestart;
		this.autoRestartBackoffMs = autoRestartBackoffMs;
		this.autoRestartMaxAttempts = autoRestartMaxAttempts;
	}
}
