/*
 * Routes each incoming WebSocket connection to an app's @Websocket function chosen from the
 * request path, then feeds the connection's later frames to script callbacks. onConnect checks the
 * path and the app, binds a WsConnObj to the exchange and channel, has the app wrap and dispatch
 * it, and only then installs a receive listener and resumes reading. Each rejection closes the
 * channel with a policy or error close code. Text, binary, close and error events look up their
 * callback on the WsConnObj when they arrive and queue the call through submitInOrder.
 */
package com.jalsalix.aussomserver;

import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.aussomserver.connectors.WsConnObj;

import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedBinaryMessage;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.nio.ByteBuffer;

/*
Undertow WebSocket dispatcher. One handler instance serves all
apps; matches the request URI against `<appName>/<functionName>` and
routes the connection to the matching @Websocket function.

Incoming messages are handed to the callbacks registered on the
connection and run in order on the connection's executor.
*/
public class ZenvenexWebSocketHandler implements WebSocketConnectionCallback {
	private final ZenvenexServer server;

	public ZenvenexWebSocketHandler(ZenvenexServer server) {
		this.server = server;
	}

	@Override
	public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
		// Example: /shop/chat?token=1 loses the query and the leading slash and splits into shop
		// and chat; extra segments such as shop/chat/x are ignored.
		String uri = exchange.getRequestURI();
		if (uri == null) uri = "";

		// strip query
		int q = uri.indexOf('?');
		if (q >= 0) uri = uri.substring(0, q);

		// drop leading slash
		if (uri.startsWith("/")) uri = uri.substring(1);

		String[] parts = uri.split("/");
		// split drops trailing empty strings, so /shop and /shop/ both give one part and are
		// rejected, and shop//x gives an empty function name.
		if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			closeWithPolicy(channel, "websocket path must be /<appName>/<function>");
			return;
		}

		String appName = parts[0];
		String functionName = parts[1];

		// Apps are looked up by exact name; only enabled ZenvenexServerApp instances accept the
		// connection, and other app types are refused.
		ZenvenexServerAppInt appInt = server.getConfig().getAppConfig().getApplications().get(appName);
		if (appInt == null) {
			closeWithPolicy(channel, "no such app: " + appName);
			return;
		}
		if (!(appInt instanceof ZenvenexServerApp app)) {
			closeWithPolicy(channel, "app does not support websockets");
			return;
		}
		if (!app.isEnabled()) {
			closeWithPolicy(channel, "app disabled");
			return;
		}

		// Build the WsConn
		WsConnObj backing = new WsConnObj();
		backing.bind(exchange, channel);

		// Stash the source address now (the channel can be closed later)
		try {
			String src = channel.getSourceAddress() == null
				? ""
				: channel.getSourceAddress().getAddress().getHostAddress();
			// A failure reading the address is ignored, leaving the source address unset rather
			// than aborting the connection.
			backing.setSrcAddress(src);
		} catch (Throwable ignore) { }

		ZenvenexObject wsConn;
		try {
			// buildWsConn wraps the Java backing object in a script-level object; both an
			// exception and a null result close the channel with UNEXPECTED_ERROR.
			wsConn = app.buildWsConn(backing);
		} catch (Exception e) {
			console.get().err("ZenvenexWebSocketHandler: failed to build WsConn: " + e.getMessage());
			closeWithError(channel, "internal error");
			return;
		}
		if (wsConn == null) {
			closeWithError(channel, "internal error");
			return;
		}

		// Look up + invoke the @Websocket function.
		boolean dispatched;
		try {
			// false means the app has no @Websocket function with this name, which gets a policy
			// close; an exception from the function is an internal error instead.
			dispatched = app.handleWebSocket(functionName, wsConn);
		} catch (Exception e) {
			console.get().err("ZenvenexWebSocketHandler: dispatch failed for " + appName + "/" + functionName + ": " + e.getMessage());
			closeWithError(channel, "internal error");
			return;
		}

		if (!dispatched) {
			closeWithPolicy(channel, "no @Websocket function '" + functionName + "' on app '" + appName + "'");
			return;
		}

		// Wire incoming-message dispatch — each message submits a call to the
		// stored Engine callback on the connection's executor.
		channel.getReceiveSetter().set(new AbstractReceiveListener() {
			@Override
			protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
				// The callback is fetched when the message arrives, not when the listener is set,
				// so callbacks the script registers later still receive messages; messages that
				// arrive with no callback are dropped.
				String text = message.getData();
				ZenvenexCallback cb = backing.getOnMessageCb();
				if (cb == null) return;

				// Submit in order so messages run in FIFO order across this
				// connection. The callback runs in a clone of its own env bound
				// to the current object; data is passed as arguments[0].
				backing.submitInOrder(() -> {
					try {
						com.zenvenex.types.ZenvenexList args = new com.zenvenex.types.ZenvenexList();
						args.add(new com.zenvenex.types.ZenvenexString(text));
						cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
					} catch (Throwable t) {
						console.get().err("ws onMessage callback threw: " + t.getMessage());
					}
				});
			}

			@Override
			protected void onFullBinaryMessage(WebSocketChannel ch, BufferedBinaryMessage message) {
				// The frame is copied before the null check, so readAll frees the pooled buffers
				// even when no binary callback is set.
				byte[] bytes = readAll(message);
				ZenvenexCallback cb = backing.getOnBinaryCb();
				if (cb == null) return;

				backing.submitInOrder(() -> {
					try {
						ZenvenexObject buf = WsConnObj.bufferFromBytes(bytes);
						com.zenvenex.types.ZenvenexList args = new com.zenvenex.types.ZenvenexList();
						args.add(buf);
						cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
					} catch (Throwable t) {
						console.get().err("ws onBinary callback threw: " + t.getMessage());
					}
				});
			}

			@Override
			protected void onCloseMessage(CloseMessage cm, WebSocketChannel ch) {
				// Code and reason are copied out now, with a missing reason becoming an empty
				// string; the callback gets them as (code, reason).
				int code = cm.getCode();
				String reason = cm.getReason() == null ? "" : cm.getReason();

				ZenvenexCallback cb = backing.getOnCloseCb();
				if (cb == null) return;

				backing.submitInOrder(() -> {
					try {
						com.zenvenex.types.ZenvenexList args = new com.zenvenex.types.ZenvenexList();
						args.add(new com.zenvenex.types.ZenvenexInt(code));
						args.add(new com.zenvenex.types.ZenvenexString(reason));
						cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
					} catch (Throwable t) {
						console.get().err("ws onClose callback threw: " + t.getMessage());
					}
				});
			}

			@Override
			protected void onError(WebSocketChannel ch, Throwable error) {
				// The base handler runs first; the message falls back to toString() when the error
				// has no message text.
				super.onError(ch, error);
				// Build the message string here so the lambda closes over a
				// final String.
				final String msg = error == null
					? "unknown error"
					: (error.getMessage() == null ? error.toString() : error.getMessage());
				ZenvenexCallback cb = backing.getOnErrorCb();
				if (cb == null) return;
				backing.submitInOrder(() -> {
					try {
						com.zenvenex.types.ZenvenexList args = new com.zenvenex.types.ZenvenexList();
						args.add(new com.zenvenex.types.ZenvenexString(msg));
						cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), args);
					} catch (Throwable t) {
						console.get().err("ws onError callback threw: " + t.getMessage());
					}
				});
			}
		});

		// Reading resumes only after the listener is set, so no frame is delivered before a
		// handler exists.
		channel.resumeReceives();
	}

	/**
	 * Sends close code 1008 for a bad path or an unusable app; a null or already closed channel is
	 * skipped.
	 */
	private void closeWithPolicy(WebSocketChannel channel, String reason) {
		if (channel != null && channel.isOpen()) {
			WebSockets.sendClose(CloseMessage.MSG_VIOLATES_POLICY, reason, channel, null);
		}
	}

	/**
	 * Sends close code 1011 for failures inside the server; a null or already closed channel is
	 * skipped.
	 */
	private void closeWithError(WebSocketChannel channel, String reason) {
		if (channel != null && channel.isOpen()) {
			WebSockets.sendClose(CloseMessage.UNEXPECTED_ERROR, reason, channel, null);
		}
	}

	/**
	 * Sums the remaining bytes across all buffers, then copies them in order into one array; e.g.
	 * buffers of 3 and 5 bytes give an 8-byte array with the second buffer starting at offset 3.
	 * The pooled buffers are freed in finally, even if copying throws.
	 */
	private static byte[] readAll(BufferedBinaryMessage message) {
		org.xnio.Pooled<ByteBuffer[]> pooled = message.getData();
		try {
			ByteBuffer[] buffers = pooled.getResource();
			int total = 0;
			for (ByteBuffer bb : buffers) total += bb.remaining();
			byte[] out = new byte[total];
			int off = 0;
			for (ByteBuffer bb : buffers) {
				int n = bb.remaining();
				bb.get(out, off, n);
				off += n;
			}
			return out;
		} finally {
			pooled.free();
		}
	}
}
