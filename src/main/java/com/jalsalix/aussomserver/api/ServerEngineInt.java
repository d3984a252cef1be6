package com.jalsalix.aussomserver.api;

import com.jalsalix.aussomserver.PathTraversalException;
import com.jalsalix.aussomserver.ZenvenexServerSecurityException;

import java.io.IOException;

/**
 * An engine that runs an app on the server and resolves the app's file names.
 */
public interface ServerEngineInt {
	/**
	 * Resolves a file name of the app (under app_data, or "public:" for a public file) to its
	 * path on disk, refusing paths that the app's rules don't allow.
	 */
	String resolveAppFilePath(String fileName, boolean writeFlag) throws PathTraversalException, IOException, ZenvenexServerSecurityException;
}
