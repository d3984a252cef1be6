package com.jalsalix.aussomserver;

/**
 * Thrown when an app asks for a file resource that its rules don't allow.
 */
public class ZenvenexServerSecurityException extends Exception {
	public ZenvenexServerSecurityException(String message) {
		super(message);
	}
}
