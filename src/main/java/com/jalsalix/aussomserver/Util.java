package com.jalsalix.aussomserver;

import com.zenvenex.Environment;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Reads in 16 KiB chunks until end of stream. The stream is never closed here; the caller owns
	 * it.
	 */
	static public byte[] inputStreamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] data = new byte[16384];
		int nRead;
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		return buffer.toByteArray();
	}

	public static String readFile(String FileName) throws IOException {
		// Decodes with the platform default charset.
		return new String ( Files.readAllBytes( Paths.get(FileName)) );
	}

	public static void writeFile(String FileName, String Body) throws IOException {
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(FileName))) {
			bw.write(Body);
		}
	}

	public static void writeFile(String FileName, byte[] bytes) throws IOException {
		File file = new File(FileName);
		try (OutputStream os = new FileOutputStream(file)) {
			os.write(bytes);
		}
	}

	public static boolean matches(String value, String pattern) {
		Pattern pt = Pattern.compile(pattern);
		Matcher m = pt.matcher(value);
		if (m.matches()) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Contents go first because File.delete fails on a directory that still holds entries.
	 * Subdirectories are emptied by recursion before their own delete.
	 */
	public static void deleteDirectory(File dirToDelete) {
		File[] allContents = dirToDelete.listFiles();
		for (File file : allContents) {
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				file.delete();
			}
		}
		dirToDelete.delete();
	}

	public static String getInstallDirectory() throws URISyntaxException {
		// Returns the folder holding the code source. Run from a jar, that is the jar's directory.
		return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
	}

	public static ZenvenexServerFileResource getZenvenexServerFileResource(Environment env, String FileName, boolean WriteFlag) throws PathTraversalException, IOException, ZenvenexServerSecurityException {
		// Get app by engine environment, check if fileIsPublic and verify path.
		ZenvenexServerAppBase app = ((ZenvenexServerAppEngine)env.getEngine()).getParentApp();
		ZenvenexServerFileResource hfr = new ZenvenexServerFileResource(app.getAppName(), FileName);
		// The sanitize step must come before the prefix checks below. A bare startsWith would
		// accept "app/app_data/../x".
		Util.sanitizePath(hfr.getFullFileNameString());
		if(hfr.isPublic()) {
			// If requested file is public, verify app accepts the request, the read or write request
			// and that the path is under the public http resource directory.
			if(WriteFlag) {
				// Writes to public resources are refused before any directory check is made.
				throw new ZenvenexServerSecurityException("Attempting to write to a public resource isn't allowed. Requested resource '" + hfr.getRequestedFileNameString() + "'.");
			}else if(!app.getHostResources() || app.getPublicHttpDirectory().equals("")) {
				throw new ZenvenexServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() + "' is public but the app isn't set to host resources or the public HTTP directory isn't defined.");
			}else {
				String publicDir = app.getAppName() + "/" + app.getPublicHttpDirectory();
				// A trailing slash keeps a public dir "web" from also matching "webx/...". For
				// example, app "shop" with "web" gives the prefix "shop/web/".
				if(!publicDir.endsWith("/")) {
					publicDir += "/";
				}
				if(!hfr.getFullFileNameString().startsWith(publicDir)) {
					throw new ZenvenexServerSecurityException("Attempting to read a public HTTP directory resource '" + publicDir + "' but the requested resource '" + hfr.getFullFileNameString() + "' doesn't reside in that path.");
				}
			}
		}else {
			// If it's not public, security is simpler. You can get it if it's under the apps app_data directory
			// only.
			String appDataDir = app.getAppName() + "/app_data/";
			if(!hfr.getFullFileNameString().startsWith(appDataDir)) {
				throw new ZenvenexServerSecurityException("The requested file resource '" + hfr.getFullFileNameString() + "' doesn't reside in the app_data '" + appDataDir + "' path.");
			}
		}
		return hfr;
	}

	public static ZenvenexServerFileResource getZenvenexServerCodeResource(Environment env, String FileName) throws PathTraversalException, IOException, ZenvenexServerSecurityException {
		// Get app by engine environment, check if fileIsPublic and verify path.
		ZenvenexServerAppBase app = ((ZenvenexServerAppEngine)env.getEngine()).getParentApp();
		ZenvenexServerFileResource hfr = new ZenvenexServerFileResource(app.getAppName(), FileName);
		// Code resources get no prefix check. Only the public and app_data locations are refused.
		Util.sanitizePath(hfr.getFullFileNameString());

		// Verify this is a valid type.
		if(hfr.isPublic()) {
			// Don't allow loading from public. Code must always come from the app root directory
			// for security reasons.
			throw new ZenvenexServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() + "' is a code type resource that can't be loaded from the public directory for security reasons.");
		}
		if(hfr.isAppData()) {
			// Don't allow loading from app_data. Code must always come from the app root directory
			// for security reasons.
			throw new ZenvenexServerSecurityException("Requested resource '" + hfr.getRequestedFileNameString() + "' is a code type resource that can't be loaded from the app_data directory for security reasons.");
		}
		return hfr;
	}

	public static boolean fileExists(String FilePathAndName) {
		File f = new File(FilePathAndName);
		if(f.exists() && f.isFile()) {
			return true;
		}
		return false;
	}

	public static boolean dirExists(String path) {
		File f = new File(path);
		if(f.exists() && f.isDirectory()) {
			return true;
		}
		return false;
	}

	public static boolean pathExists(String path) {
		File f = new File(path);
		if(f.exists()) {
			return true;
		}
		return false;
	}

	public static boolean createDir(String path) {
		File f = new File(path);
		// Returns false for any existing path, file or directory. Otherwise it returns mkdirs'
		// result, and missing parents are created too.
		if(f.exists()) {
			return false;
		}
		return f.mkdirs();
	}

	public static byte[] readResourceBytes(String resourcePath) throws IOException {
		// A path without a leading "/" resolves relative to Main's package. A missing resource
		// yields null, which becomes an IOException, and try-with-resources closes the stream.
		try (InputStream is = Main.class.getResourceAsStream(resourcePath)) {
			if (is == null) {
				throw new IOException("Resource not found on classpath: " + resourcePath);
			}
			return inputStreamToByteArray(is);
		}
	}

	public static String getJarPath() throws URISyntaxException {
		return new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
	}

	/**
	 * Relative paths resolve against the working directory. Any "..", "." segment or symbolic link
	 * makes the canonical and absolute forms differ, so the path is rejected. For example,
	 * "app/../x" gives absolute "/cwd/app/../x" but canonical "/cwd/x". The input is returned
	 * unchanged; callers here rely only on the exception.
	 */
	public static String sanitizePath(String relativePath) throws PathTraversalException, IOException {
		// Check for absolute paths
		File file = new File(relativePath);
		if (file.isAbsolute()) {
			throw new PathTraversalException(relativePath);
		}

		// Check for up-directory traversal
		String canonicalPath = file.getCanonicalPath();
		String absolutePath = file.getAbsolutePath();
		if (!canonicalPath.equals(absolutePath)) {
			throw new PathTraversalException(relativePath);
		}

		// Return the sanitized path
		return relativePath;
	}

	public static String join(List<String> parts, String glue) {
		StringBuffer sb = new StringBuffer();
		// An empty list gives "". For example, ["a","b"] with "," gives "a,b".
		if(parts.size() > 0) {
			sb.append(parts.get(0));
			for (int i=1; i<parts.size(); i++) {
				sb.append(glue).append(parts.get(i));
			}
		}
		return sb.toString();
	}

	/**
	 * Checks if a system property has a value.
	 * @param Key The System property name.
	 * @return True if the System property exists and isn't blank.
	 */
	static public boolean hasSystemValue(String Key) {
		// A whitespace-only value counts as unset.
		if(System.getProperty(Key) == null || System.getProperty(Key).trim().equals("")) {
			return false;
		}
		return true;
	}

	/**
	 * Gets a system property by key name. A value starting with a quote
	 * has its first and last characters removed.
	 * @param Key The system property name.
	 * @return The property value, or null if it isn't set.
	 */
	static public String getSystemValue(String Key) {
		String str = System.getProperty(Key);
		if(str != null) {
			if(str.startsWith("\"") || str.startsWith("'")) {
				// Group quoted string, remove leading and trailing quotes.
				str = str.substring(1, str.length() - 1);
			}
		}
		return str;
	}

	/**
	 * Returns the full printed trace, including causes, as one string.
	 */
	public static String getStackTrace(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
}
