package com.jalsalix.aussomserver;

/**
 * Thrown when a requested path is absolute or leaves its directory.
 */
public class PathTraversalException extends Exception {
	public PathTraversalException(String path) {
		super("Path traversal attempt detected in '" + path + "'.");
	}
}
