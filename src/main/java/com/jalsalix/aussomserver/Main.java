/*
 * Parses command-line options and runs exactly one action per invocation: help, version, key
 * generation, value encryption, Markdown doc generation for a script, OpenAPI generation for a
 * .aus file, workspace install, or server start. The options are checked in a fixed order, so when
 * several are given, only the first match in that order runs, and with none, help is printed.
 * Server start initialises the shared ZenvenexServer singleton from the config file and app
 * directory, starts the admin server on it, then loads apps and starts the main server. Install
 * creates directories and writes templates, and hands the key made in the config step to the
 * start-script step through a system property.
 */
package com.jalsalix.aussomserver;

import com.zenvenex.DefaultSecurityManagerImpl;
import com.zenvenex.Engine;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.docs.DocWriterInt;
import com.jalsalix.aussomserver.docs.MarkdownDocWriterImpl;
import com.jalsalix.aussomserver.openapi.ZenvenexApiBuilder;

import jakarta.servlet.ServletException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
	/**
	 * Set by run() from the singleton; the admin server is built on this same instance.
	 */
	private ZenvenexServer zenvenexServer;
	/**
	 * Created in startAdminServer with a reference to zenvenexServer, so it can only be built
	 * after that field is set.
	 */
	private AdminServer adminServer;

	// Sentinel placeholders embedded in install resources. The install
	// command generates fresh secure UUIDs at runtime and substitutes them in
	// place of these literals before writing the file to disk.
	private static final String CONFIG_KEY_PLACEHOLDER     = "7663515053616c6c2f69577059526947663143304a6e53516f7a513d";
	private static final String CONFIG_API_KEY_PLACEHOLDER = "536d7337516271436c7036434458423859356472633646467646593d";
	/**
	 * Literal tokens in the start-server.sh template, replaced with the config key and the running
	 * jar's path.
	 */
	private static final String START_SCRIPT_KEY_PLACEHOLDER = "__ZENVENEX_KEY__";
	private static final String START_SCRIPT_JAR_PLACEHOLDER = "__ZENVENEX_JAR__";

	/**
	 * Order matters: init loads the config before the admin server is constructed on the instance,
	 * and apps are initialised only after the admin server has started.
	 */
	public void run(String configFile, String appDir) throws Exception {
		// Init the server with the config file.
		this.zenvenexServer = ZenvenexServer.get();
		this.zenvenexServer.init(configFile, appDir);

		// Start the admin server.
		System.out.println("Starting admin server ...");
		this.startAdminServer();

		// Start the zenvenex server.
		System.out.println("Starting zenvenex server ...");
		this.startZenvenexServer();
	}

	/**
	 * Relies on run() having set zenvenexServer first; called on a fresh Main the field is still
	 * null.
	 */
	public void startZenvenexServer() throws Exception {
		zenvenexServer.initApps();
		zenvenexServer.startServer();
	}

	public void startAdminServer() throws ServletException {
		adminServer = new AdminServer(zenvenexServer);
		adminServer.startServer();
	}

	public static void main(String[] args) throws Exception {
		CommandLineParser parser = new DefaultParser();
		Options options = new Options();

		Option version = new Option("v", "version", false, "print the version information");
		options.addOption(version);
		Option help = new Option("h", "help", false, "print this message");
		options.addOption(help);
		Option keyGen = new Option("k", "genKey", false, "generates a random SHA1 key and prints to stdout");
		options.addOption(keyGen);
		Option encrypt = new Option("e", "encrypt", true, "encrypts the provided string argument (used with configfile and appdir)");
		options.addOption(encrypt);
		Option doc = new Option("d", "doc", false, "generate aussomdoc for file");
		options.addOption(doc);
		Option outDir = new Option("o", "outdir", true, "the output directory to place the generated file");
		options.addOption(outDir);
		Option api = new Option("a", "api", false, "generate the OpenAPI API definition for file (used with configfile and appdir)");
		options.addOption(api);
		Option cfgFile = new Option("cf", "configfile", true, "provide the config.yaml file location to use");
		options.addOption(cfgFile);
		Option appDir = new Option("ad", "appdir", true, "provide app directory to server");
		options.addOption(appDir);
		Option start = new Option("s", "start", false, "start the server (used with configfile and appdir)");
		options.addOption(start);
		Option install = new Option("i", "install", false, "installs the default needed dependencies like config.yaml in the current directory but won't overwrite directories and files");
		options.addOption(install);

		try {
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			// Only the first matching option in this chain is handled, e.g. passing both --help
			// and --start prints help and does not start the server.
			if (line.hasOption("help")) {
				// print help first then return
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("aserver [options]", options);
			} else if (line.hasOption("version")) {
				// print the version number
				printInfo();
			} else if (line.hasOption("genKey")) {
				genKey();
			} else if (line.hasOption("encrypt")) {
				// Empty strings mean the option was absent; they are passed to ZenvenexServer.init
				// as they are.
				String toEncrypt = line.getOptionValue("encrypt");
				String configFile = "";
				String appDirStr = "";

				// If both configfile and appdir are given, only the config file path is passed on
				// and appdir stays empty.
				if (line.hasOption("configfile")) {
					configFile = line.getOptionValue("configfile");
				} else if (line.hasOption("appdir")) {
					appDirStr = line.getOptionValue("appdir");
				}
				encrypt(configFile, appDirStr, toEncrypt);
			} else if (line.hasOption("doc")) {
				// Positional arguments left after option parsing; exactly one script is
				// documented, and zero arguments does nothing.
				if (line.getArgList().size() == 1) {
					String ZenvenexFile = line.getArgList().get(0);
					System.out.println("Now to generate doc for file '" + ZenvenexFile + "'.");

					// Default output sits beside the input, e.g. scripts/a.aus becomes
					// scripts/a.aus.md; with outdir only the base name is kept, giving
					// out/a.aus.md.
					String outFile = ZenvenexFile + ".md";

					if (line.hasOption("outdir")) {
						File inFile = new File(ZenvenexFile);
						outFile = line.getOptionValue("outdir") + "/" + inFile.getName() + ".md";
					}

					com.zenvenex.Util.write(outFile, Main.getAussomdocMarkdown(ZenvenexFile), false);
					System.out.println("Wrote doc to '" + outFile + "'.");
				} else if (line.getArgList().size() > 1) {
					System.out.println("Too many arguments provided, expecting just one script file or none at all.\n");
					printHelp(options);
				}
			} else if (line.hasOption("api")) {
				String configFile = "";
				String appDirStr = "";

				if (line.hasOption("configfile")) {
					configFile = line.getOptionValue("configfile");
				} else if (line.hasOption("appdir")) {
					appDirStr = line.getOptionValue("appdir");
				}
				processApiRequest(configFile, appDirStr, line, options);
			} else if (line.hasOption("install")) {
				Main.install();
			} else if (line.hasOption("start")) {
				String configFile = "";
				String appDirStr = "";

				// Unlike the encrypt and api branches, start reads configfile and appdir
				// independently, so both can be passed together.
				if (line.hasOption("configfile")) {
					configFile = line.getOptionValue("configfile");
				}

				if (line.hasOption("appdir")) {
					appDirStr = line.getOptionValue("appdir");
				}
				runZenvenexServer(configFile, appDirStr);
			} else {
				// print the help stuff
				HelpFormatter formatter = new HelpFormatter();
				formatter.printHelp("aserver [options]", options);
			}
		} catch (ParseException exp) {
			// Only parse errors are caught here; exceptions thrown by the chosen action propagate
			// out of main.
			System.out.println("CLI parse exception:" + exp.getMessage());
		}
	}

	/**
	 * Initialises the server singleton, then builds an Engine that searches the script's directory
	 * but not its app_data folder and includes aussomserver.aus and the script. ZenvenexApiBuilder
	 * renders the API from that engine. Build failures are printed, not thrown.
	 */
	public static void processApiRequest(String configFile, String appDir, CommandLine line, Options options) throws Exception {
		if (line.getArgList().size() == 1) {
			String zenvenexFile = line.getArgList().get(0);
			System.out.println("Now to generate api for file '" + zenvenexFile + "'.");
			if (!zenvenexFile.endsWith(".aus")) {
				System.out.println("Expecting file of type .aus, found '" + zenvenexFile + "' instead.");
				return;
			}
			File inFile = new File(zenvenexFile);
			// Strips the four-character .aus suffix from the base name, e.g. /srv/apps/shop.aus
			// gives shop; the extension check above guarantees the name is at least four
			// characters.
			String inFileName = inFile.getName().substring(0, inFile.getName().length() - 4);
			// A bare file name has no parent and stands in the current directory.
			String inFilePath = inFile.getParent() != null ? inFile.getParent() : ".";
			// Default output swaps .aus for .oas in place, e.g. apps/shop.aus becomes
			// apps/shop.oas; with outdir only the base name is kept, giving out/shop.oas.
			String outFile = zenvenexFile.substring(0, zenvenexFile.length() - 4) + ".oas";

			if (line.hasOption("outdir")) {
				outFile = line.getOptionValue("outdir") + "/" + inFileName + ".oas";
			}

			ZenvenexServer zenvenexServer = ZenvenexServer.get();
			zenvenexServer.init(configFile, appDir);

			Engine eng = new Engine(new ZenvenexServerSecurityManager());
			eng.addIncludePath(inFilePath);
			// Keeps files under the app's data folder out of the include search while the rest of
			// the script directory stays visible.
			eng.addExcludePath(inFilePath + "/app_data");
			// The server's own aussomserver.aus is added before the script file itself.
			eng.addInclude("aussomserver.aus");
			eng.addInclude(inFile.getName());

			try {
				ZenvenexApiBuilder builder = new ZenvenexApiBuilder(eng, inFileName);
				StringBuilder api = new StringBuilder();
				builder.renderApi(api);

				com.zenvenex.Util.write(outFile, api.toString(), false);
				System.out.println("Wrote api to '" + outFile + "'.");
			} catch (Exception e) {
				System.out.println("Failed to build API. Message: " + e.getMessage());
			}
		} else if (line.getArgList().size() > 1) {
			System.out.println("Too many arguments provided, expecting just one script file.\n");
			printHelp(options);
		}
	}

	/**
	 * Prints version info before the usage text; this usage line names a trailing script-file
	 * argument, unlike the one printed from main.
	 */
	public static void printHelp(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		printInfo();
		formatter.printHelp("aserver [options] <zenvenex-file>", options);
	}

	public static void printInfo() {
		String rstr = "";
		rstr += "ZenvenexServer Version " + ZenvenexServer.version + "\n";
		rstr += "Copyright 2026 Sample Author\n";
		rstr += "GNU Affero General Public License Version 3, with Classpath Exception\n";
		rstr += "Run with no options to start the app normally.\n";
		System.out.println(rstr);
	}

	/**
	 * Uses AUuid.secure(), the same generator the install step uses for config keys.
	 */
	public static void genKey() throws Exception {
		System.out.println("Generated Secure Random SHA1 Key.");
		System.out.println("Key: " + com.zenvenex.stdlib.AUuid.secure());
	}

	/**
	 * The result depends on the key in the Config loaded by init; the server is only initialised,
	 * never started.
	 */
	public static void encrypt(String configFile, String appDir, String toEncrypt) throws Exception {
		System.out.println("Encrypting the provided string ...");

		ZenvenexServer zenvenexServer = ZenvenexServer.get();
		zenvenexServer.init(configFile, appDir);

		Config cfg = zenvenexServer.getConfig();
		String enc = cfg.encrypt(toEncrypt);
		System.out.println("Encrypted value: " + enc);
	}

	public static void runZenvenexServer(String configFile, String appDir) throws Exception {
		Main app = new Main();
		app.run(configFile, appDir);
	}

	/**
	 * Parses with external classes disabled and the bundled aus resource folder on the include
	 * path, then renders Markdown from the parsed engine; the caller writes the returned string.
	 */
	public static String getAussomdocMarkdown(String s) throws Exception {
		Engine eng = new Engine(new DefaultSecurityManagerImpl());
		eng.setLoadExternClasses(false);
		eng.addResourceIncludePath("/com/jalsalix/aussomserver/aus/");
		eng.parseFile(s);

		DocWriterInt dw = new MarkdownDocWriterImpl();
		return dw.writeDoc(eng, s);
	}

	/**
	 * Sets up the working directory for a fresh server install. Idempotent:
	 * existing directories and files are left untouched. config.yaml gets a
	 * freshly generated secure key and apiKey, and start-server.sh gets the key
	 * and jar path; both are written from embedded resource templates with the
	 * placeholders substituted.
	 *
	 * @throws Exception
	 */
	public static void install() throws Exception {
		// The directory and file paths below are relative; cwd is only printed here.
		String cwd = System.getProperty("user.dir");
		System.out.println("Zenvenex-Server install - target: " + cwd);

		// Directories
		String[] dirs = new String[] {
			"apps",
			"apps/helloworld",
			"apps/helloworld/app_data",
			"apps/helloworld/app_data/templates",
			"apps/helloworld/public",
			"apps/helloworld/public/css",
			"logs",
			"lib"
		};
		// Entries are ordered parents first, e.g. apps before apps/helloworld; a failed creation
		// is reported and the loop carries on with the rest.
		for (String d : dirs) {
			if (Util.dirExists(d)) {
				System.out.println("exists:  " + d);
			} else if (Util.createDir(d)) {
				System.out.println("adding:  " + d);
			} else {
				System.out.println("ERROR:   could not create " + d);
			}
		}

		// Files
		installConfigYaml();
		// Each pair is a resource path then a destination, copied without substitution.
		String[][] copies = new String[][] {
			{"/setup-files/apps/applications.yaml",                            "apps/applications.yaml"},
			{"/setup-files/apps/helloworld/helloworld.aus",                    "apps/helloworld/helloworld.aus"},
			{"/setup-files/apps/helloworld/app_data/templates/index.html",     "apps/helloworld/app_data/templates/index.html"},
			{"/setup-files/apps/helloworld/public/css/helloworld.css",         "apps/helloworld/public/css/helloworld.css"}
		};
		for (String[] entry : copies) {
			installVerbatim(entry[0], entry[1]);
		}

		// start-server.sh with embedded key + jar path
		installStartScript();

		System.out.println();
		System.out.println("Install complete. Start the server with: sh start-server.sh");
	}

	/**
	 * Writes config.yaml from the embedded template, substituting the placeholder
	 * encryption key and api key with freshly generated secure UUIDs. Exposes
	 * the key via System.setProperty so the start-script installer can pick
	 * it up in the same JVM run.
	 */
	private static boolean installConfigYaml() throws Exception {
		// An existing config.yaml is never rewritten, so no property is set and installStartScript
		// falls back to reading the key from the file.
		if (Util.fileExists("config.yaml")) {
			System.out.println("exists:  config.yaml");
			return false;
		}
		// Decoded as UTF-8 so String.replace can swap the placeholder tokens in text.
		String tmpl = new String(Util.readResourceBytes("/setup-files/config.yaml"), StandardCharsets.UTF_8);
		String newKey = com.zenvenex.stdlib.AUuid.secure();
		String newApiKey = com.zenvenex.stdlib.AUuid.secure();

		// replace swaps every occurrence, so a placeholder repeated in the template gets the same
		// value each time.
		String body = tmpl.replace(CONFIG_KEY_PLACEHOLDER, newKey)
		                  .replace(CONFIG_API_KEY_PLACEHOLDER, newApiKey);
		Util.writeFile("config.yaml", body);
		System.out.println("writing: config.yaml (generated key + apiKey)");
		System.out.println("    key:    " + newKey);
		System.out.println("    apiKey: " + newApiKey);

		// Expose the key for the start-script installer in this same JVM.
		System.setProperty("aussomserver.install.key", newKey);
		return true;
	}

	/**
	 * Writes start-server.sh with the key baked in (the one generated by the
	 * config.yaml installer step, or read from the existing config.yaml) and
	 * the running JAR's path.
	 */
	private static void installStartScript() throws Exception {
		String dest = "start-server.sh";
		if (Util.fileExists(dest)) {
			System.out.println("exists:  " + dest);
			return;
		}
		String tmpl = new String(Util.readResourceBytes("/setup-files/start-server.sh"), StandardCharsets.UTF_8);

		// The key comes from the property set by installConfigYaml earlier in this run, or from
		// the key: line of an existing config.yaml; if neither yields a value, the token is
		// replaced with an empty string.
		String key = System.getProperty("aussomserver.install.key", "");
		if (key.isEmpty()) {
			key = Main.readConfigKey("config.yaml");
		}
		String jar = Util.getJarPath();

		String body = tmpl.replace(START_SCRIPT_KEY_PLACEHOLDER, key)
		                  .replace(START_SCRIPT_JAR_PLACEHOLDER, jar);
		Util.writeFile(dest, body);
		// setExecutable returns false when the permission cannot be changed; the script is still
		// written, only the chmod note is dropped.
		boolean execOk = new File(dest).setExecutable(true);
		System.out.println("writing: " + dest + (execOk ? " (chmod +x)" : ""));
	}

	/**
	 * Copies a resource template into place if the destination doesn't already
	 * exist. No placeholder substitution — verbatim byte copy.
	 */
	private static void installVerbatim(String resourcePath, String destPath) throws Exception {
		// The same skip-if-present rule as the other installers keeps a rerun from overwriting
		// edited files.
		if (Util.fileExists(destPath)) {
			System.out.println("exists:  " + destPath);
			return;
		}
		byte[] bytes = Util.readResourceBytes(resourcePath);
		Util.writeFile(destPath, bytes);
		System.out.println("writing: " + destPath);
	}

	/**
	 * Reads the first `key:` value from an existing config.yaml file using
	 * a simple line scan. Returns an empty string if the file or key isn't found.
	 */
	private static String readConfigKey(String configPath) {
		// Example: the line   key: "abc" trims to key: "abc", the text after the four-character
		// prefix is "abc" with quotes, and the quotes are stripped to give abc. Lines are trimmed
		// first, so an indented key: line matches too, and the first match wins.
		try {
			String body = Util.readFile(configPath);
			for (String line : body.split("\\r?\\n")) {
				String trimmed = line.trim();
				if (trimmed.startsWith("key:")) {
					String val = trimmed.substring(4).trim();
					if (val.startsWith("\"") && val.endsWith("\"") && val.length() >= 2) {
						val = val.substring(1, val.length() - 1);
					}
					return val;
				}
			}
		} catch (Exception ignore) {
		}
		// Read failures are swallowed, so a missing or unreadable file yields the same empty
		// string as a file without a key line.
		return "";
	}
}
