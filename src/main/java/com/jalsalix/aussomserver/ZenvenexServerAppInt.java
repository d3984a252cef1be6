package com.jalsalix.aussomserver;

import io.undertow.server.HttpServerExchange;

/**
 * An app that the server initializes and hands the requests of its path to.
 */
public interface ZenvenexServerAppInt {
	/**
	 * Loads the app. Called before the server starts and again on a reload.
	 */
	void init() throws Exception;

	/**
	 * Handles one HTTP request under the app's path.
	 */
	void handle(HttpServerExchange exchange);
}
