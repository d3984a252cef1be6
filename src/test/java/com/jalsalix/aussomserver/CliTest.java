/*
 * Runs Main's command-line modes against a TestServer install directory without starting a server.
 * main() captures System.out around an in-process Main.main call, while srv.run starts the program
 * separately inside the server's directory. SCRIPT is a small app class x whose functions cover
 * each case the doc and API writers treat differently: a constructor, a private function, a
 * @Websocket handler, a function with no method annotation and one with two.
 */
package com.jalsalix.aussomserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.aussomserver.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/**
 * The command-line jobs of Main other than -s.
 */
class CliTest {
	static final String SCRIPT = "/** The x app. */\nclass x : AppBase {\n\t/** A counter. */\n\tprivate count = 0;\n"
			+ "\tpublic x() { }\n\t/** Lists things. More words. */\n\t@Get\n\tpublic list(req) { }\n"
			+ "\t/** Saves a thing. */\n\t@Post\n\t@Put\n\tpublic save(req, string Name) { }\n"
			+ "\tprivate hidden(req) { }\n\t@Websocket\n\tpublic live(conn) { }\n}\n";
	static TestServer srv;

	@BeforeAll
	static void install() throws Exception {
		srv = new TestServer();
		srv.write("apps/x/x.aus", SCRIPT);
	}

	@AfterAll
	static void close() {
		srv.close();
	}

	private static String main(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Main prints to System.out, so the stream is swapped for a buffer and restored in finally
		// even if Main.main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			Main.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	@Test
	void versionPrintsTheVersion() throws Exception {
		assertTrue(main("-v").contains("ZenvenexServer Version 0.12.3"));
	}

	@Test
	void genKeyPrintsANewKeyEachRun() throws Exception {
		// Matches a 36-character value of lowercase hex digits and dashes, and two runs must give
		// different values.
		Pattern key = Pattern.compile("Key: ([0-9a-f-]{36})");
		Matcher a = key.matcher(main("-k"));
		Matcher b = key.matcher(main("-k"));
		assertTrue(a.find() && b.find());
		assertNotEquals(a.group(1), b.group(1));
	}

	@Test
	void installWritesFreshKeysAndOnlyOnce() throws Exception {
		String cfg = srv.read("config.yaml");
		// Neither of the two fixed strings may appear in the written config.
		assertFalse(cfg.contains("7663515053616c6c2f69577059526947663143304a6e53516f7a513d"));
		assertFalse(cfg.contains("536d7337516271436c7036434458423859356472633646467646593d"));
		// Pulls the value of the top-level "key:" line; (?s) lets .* cross newlines, so everything
		// except the captured value is dropped.
		String key = cfg.replaceAll("(?s).*\nkey: (\\S+).*", "$1");
		assertNotEquals(key, srv.apiKey());
		String script = srv.read("start-server.sh");
		// The install writes that key into start-server.sh as a -D property and leaves none of the
		// __ZENVENEX_ placeholders behind.
		assertTrue(script.contains("-Daussomserver.key=\"" + key + "\"") && !script.contains("__ZENVENEX_"));
		assertTrue(Files.isExecutable(srv.dir.resolve("start-server.sh")));
		assertTrue(Files.exists(srv.dir.resolve("apps/helloworld/public/css/helloworld.css")));

		// A second -i reports every file as already existing and writes nothing.
		String again = srv.run("-i");
		assertTrue(again.contains("exists:  config.yaml") && again.contains("exists:  start-server.sh"));
		assertFalse(again.contains("writing:") || again.contains("adding:"));
	}

	@Test
	void encryptUsesTheGivenKeyElseTheConfigKey() throws Exception {
		String out = srv.run("-e", "secret", "-cf", "config.yaml");
		Matcher m = Pattern.compile("Encrypted value: (\\S+)").matcher(out);
		assertTrue(m.find(), out);
		// Decrypted by a Config given the key that config.yaml holds.
		System.setProperty("aussomserver.key", srv.read("config.yaml").replaceAll("(?s).*\nkey: (\\S+).*", "$1"));
		try {
			assertEquals("secret", new Config("", "").decrypt(m.group(1)));
			// A key given to the program wins over the one in config.yaml.
			System.setProperty("aussomserver.key", "given");
			// This run passes -Daussomserver.key=given to the separate JVM, so its output must
			// decrypt with "given" rather than with the config key.
			m = Pattern.compile("Encrypted value: (\\S+)").matcher(TestServer.run(List.of("-Daussomserver.key=given"),
					srv.dir, "-e", "secret", "-cf", "config.yaml"));
			assertTrue(m.find());
			assertEquals("secret", new Config("", "").decrypt(m.group(1)));
		} finally {
			System.clearProperty("aussomserver.key");
		}
	}

	@Test
	void docWritesMarkdownOfTheScript() throws Exception {
		srv.run("-d", "apps/x/x.aus");
		String md = srv.read("apps/x/x.aus.md");
		// These checks follow MarkdownDocWriterImpl's layout: a heading with the parent class, the
		// class doc, a member line with its access, and a function heading with typed parameters
		// followed by access and annotations.
		assertTrue(md.contains("## class x : AppBase\n\nThe x app."), md);
		assertTrue(md.contains("- `count` (private): A counter."), md);
		assertTrue(md.contains("#### save(req, string Name)\n\npublic `@Post` `@Put`\n\nSaves a thing."), md);

		Files.createDirectories(srv.dir.resolve("out"));
		srv.run("-d", "apps/x/x.aus", "-o", "out");
		// With -o the same Markdown goes into the given folder, named after the script file.
		assertEquals(md, srv.read("out/x.aus.md"));
	}

	@Test
	void docReportsParseErrorsAndExtraArguments() throws Exception {
		srv.write("bad.aus", "class y {\n  public f( { }\n}\n");
		String out = srv.run("-d", "bad.aus");
		// A parse error reports the file and line and writes no Markdown; an include that can't be
		// found is reported by name with .aus appended.
		assertTrue(out.contains("Parse error in 'bad.aus' at line 2: unexpected token LBRACE"), out);
		assertFalse(Files.exists(srv.dir.resolve("bad.aus.md")));
		assertTrue(srv.run("-d", "bad.aus", "apps/x/x.aus").contains("Too many arguments"));
		srv.write("inc.aus", "include jdbc;\nclass z { }\n");
		assertTrue(srv.run("-d", "inc.aus").contains("Include 'jdbc.aus' not found."));
	}

	@Test
	@SuppressWarnings("unchecked")
	void apiWritesOpenApiOfTheHttpFunctions() throws Exception {
		srv.run("-a", "apps/x/x.aus", "-cf", "config.yaml");
		String text = srv.read("apps/x/x.oas");
		Map<String, Object> api = new Yaml().load(text);
		assertEquals("x", ((Map<String, Object>) api.get("info")).get("title"));
		Map<String, Map<String, Map<String, Object>>> paths = (Map<String, Map<String, Map<String, Object>>>) api.get("paths");
		assertEquals(java.util.Set.of("/x/list", "/x/save"), paths.keySet());
		// save has @Post and @Put, so only those two methods appear and no default get is added.
		assertEquals(java.util.Set.of("post", "put"), paths.get("/x/save").keySet());
		// The summary is the doc cut at the first period followed by whitespace, so "Lists things.
		// More words." gives "Lists things.".
		assertEquals("Lists things.", paths.get("/x/list").get("get").get("summary"));

		Files.createDirectories(srv.dir.resolve("out"));
		srv.run("-a", "apps/x/x.aus", "-cf", "config.yaml", "-o", "out");
		assertEquals(text, srv.read("out/x.oas"));
	}
}
