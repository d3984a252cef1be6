/*
 * Creates a temporary folder, runs Main -i in it, and moves the three default ports in config.yaml
 * to free ones. Tests then edit files and add apps, and launch the server either as a child JVM
 * with -s or through the installed start-server.sh. The server's merged output goes to server.out,
 * which output and await reread on every call. The get, post and admin helpers aim at the chosen
 * ports. close kills the process and deletes the folder.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * A server folder installed with -i, and Main run in its own JVM on it, as a user runs it.
 */
class TestServer implements AutoCloseable {
	/**
	 * Child JVMs use the test's own class path, so they run the same build of Main and its
	 * dependencies.
	 */
	static final String CLASS_PATH = System.getProperty("java.class.path");
	static final HttpClient HTTP = HttpClient.newHttpClient();
	final Path dir;
	/**
	 * Field initializers run before the constructor body, so the ports are already set when it
	 * writes them into config.yaml.
	 */
	final int port = freePort();
	final int adminPort = freePort();
	final int dapPort = freePort();
	private final Path out;
	private Process proc;

	TestServer() throws Exception {
		dir = Files.createTempDirectory("aserver");
		out = dir.resolve("server.out");
		// Install first, since each edit below requires the default text to exist.
		run(dir, "-i");
		// String.replace changes every occurrence of "port: 8080" in the file, not just the first.
		edit("config.yaml", "port: 8080", "port: " + port);
		edit("config.yaml", "port: 8081", "port: " + adminPort);
		edit("config.yaml", "port: 4711", "port: " + dapPort);
	}

	static int freePort() {
		// Binding port 0 lets the system pick an unused port. The socket is closed on return, so
		// the port is known to be free only up to that moment.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> command(List<String> jvmArgs, String... args) {
		// Uses the same Java installation as the running tests.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
		cmd.addAll(jvmArgs);
		cmd.addAll(List.of("-cp", CLASS_PATH, "com.jalsalix.aussomserver.Main"));
		cmd.addAll(List.of(args));
		return cmd;
	}

	/** Runs Main with the args in dir, waits for it to end and returns its output. */
	static String run(Path dir, String... args) throws Exception {
		return run(List.of(), dir, args);
	}

	/** Runs Main with the JVM args and the args in dir, waits for it to end and returns its output. */
	static String run(List<String> jvmArgs, Path dir, String... args) throws Exception {
		// Standard error is merged into standard output, so the returned text holds both.
		Process p = new ProcessBuilder(command(jvmArgs, args)).directory(dir.toFile()).redirectErrorStream(true).start();
		// readAllBytes returns only when the child closes its output, which normally happens when
		// it exits. waitFor then allows 60 s more.
		String text = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "command did not end: " + text);
		return text;
	}

	String run(String... args) throws Exception {
		return run(dir, args);
	}

	String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}

	void write(String file, String text) throws Exception {
		Files.createDirectories(dir.resolve(file).getParent());
		Files.writeString(dir.resolve(file), text);
	}

	void edit(String file, String from, String to) throws Exception {
		String text = read(file);
		// A missing from fails the test instead of silently changing nothing, so a changed default
		// file shows up.
		assertTrue(text.contains(from), file + " lacks " + from);
		write(file, text.replace(from, to));
	}

	String apiKey() throws Exception {
		// Takes the first non-blank token after the first "apiKey: " in the file.
		Matcher m = Pattern.compile("apiKey: (\\S+)").matcher(read("config.yaml"));
		assertTrue(m.find());
		return m.group(1);
	}

	/** Copies the test app of that name into apps/ and lists it in applications.yaml with the extra yaml lines. */
	TestServer addApp(String name, String... yaml) throws Exception {
		// Converting the resource URL to a Path needs the test apps as a folder on disk, not
		// packed in a jar.
		Path src = Paths.get(TestServer.class.getResource("/apps/" + name).toURI());
		try (Stream<Path> files = Files.walk(src)) {
			// Files.walk visits the root before its contents, so every directory is created before
			// the files in it. The root maps to apps/name itself.
			for (Path f : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve("apps/" + name).resolve(src.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(to);
				} else {
					// Files.copy throws if the target exists, so the same app can't be added
					// twice.
					Files.copy(f, to);
				}
			}
		}
		// For example, addApp("live", "logLevel: warn") appends "  - name: live", "
		// appDirectory: live" and "    logLevel: warn" as three lines to the end of the file.
		StringBuilder entry = new StringBuilder("  - name: " + name + "\n    appDirectory: " + name + "\n");
		for (String line : yaml) {
			entry.append("    ").append(line).append("\n");
		}
		write("apps/applications.yaml", read("apps/applications.yaml") + entry);
		return this;
	}

	/** Starts the server with -s and the JVM args, and waits for its port. */
	TestServer start(String... jvmArgs) throws Exception {
		// JVM arguments go before -cp and the main class, and -s is the only program argument.
		return started(new ProcessBuilder(command(List.of(jvmArgs), "-s")));
	}

	/** Starts the server with the installed start-server.sh, the dependency jars linked into lib/. */
	TestServer startScript() throws Exception {
		// Links every jar on the test class path into lib/ under its own file name, skipping names
		// already there. Class folders are not linked.
		for (String entry : CLASS_PATH.split(File.pathSeparator)) {
			Path jar = Paths.get(entry);
			if (entry.endsWith(".jar") && !Files.exists(dir.resolve("lib").resolve(jar.getFileName()))) {
				Files.createSymbolicLink(dir.resolve("lib").resolve(jar.getFileName()), jar);
			}
		}
		// Run through sh, so a POSIX shell must be installed.
		return started(new ProcessBuilder("sh", "start-server.sh"));
	}

	private TestServer started(ProcessBuilder pb) throws Exception {
		// Output goes to a file rather than a pipe, so the child never blocks on unread output,
		// and output can reread everything at any time.
		proc = pb.directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
		long end = System.currentTimeMillis() + 30000;
		// Tries to connect to the HTTP port every 100 ms for up to 30 s, and stops early if the
		// process has exited.
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket("localhost", port)) {
				return this;
			} catch (Exception e) {
				if (!proc.isAlive()) {
					break;
				}
				Thread.sleep(100);
			}
		}
		// fail throws, so the return below is never reached. The message includes whatever the
		// server printed.
		fail("server did not start:\n" + output());
		return this;
	}

	String output() throws Exception {
		return Files.exists(out) ? Files.readString(out) : "";
	}

	/** Waits until the server output holds the text. */
	void await(String text) throws Exception {
		// Rereads the whole output file every 100 ms and fails after 15 s, showing the output so
		// far.
		long end = System.currentTimeMillis() + 15000;
		while (!output().contains(text)) {
			if (System.currentTimeMillis() > end) {
				fail("no '" + text + "' in output:\n" + output());
			}
			Thread.sleep(100);
		}
	}

	/** Sends SIGTERM and returns the exit code. */
	int stop() throws Exception {
		// destroy asks for normal termination, SIGTERM on Unix, so the server can run its shutdown
		// steps before exiting.
		proc.destroy();
		assertTrue(proc.waitFor(30, TimeUnit.SECONDS), "server did not exit");
		return proc.exitValue();
	}

	static HttpResponse<String> send(String method, String url, String body, String... headers) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method,
				body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// Headers are name, value pairs, and an odd count makes the last name throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			b.header(headers[i], headers[i + 1]);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> get(String path, String... headers) throws Exception {
		return send("GET", "http://localhost:" + port + path, null, headers);
	}

	HttpResponse<String> post(String path, String body, String... headers) throws Exception {
		return send("POST", "http://localhost:" + port + path, body, headers);
	}

	HttpResponse<String> admin(String method, String path, String body, String... headers) throws Exception {
		// Admin requests go to the admin port under the /Admin/ prefix.
		return send(method, "http://localhost:" + adminPort + "/Admin/" + path, body, headers);
	}

	@Override
	public void close() {
		if (proc != null) {
			// Kills the process at once, without normal shutdown.
			proc.destroyForcibly();
		}
		try (Stream<Path> files = Files.walk(dir)) {
			// Reverse path order puts each file before its parent folder, so folders are already
			// empty when they are deleted. Files.walk doesn't follow the symbolic links in lib/,
			// so only the links are removed.
			files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		} catch (Exception e) {
			// Left for the system to clean.
		}
	}
}
