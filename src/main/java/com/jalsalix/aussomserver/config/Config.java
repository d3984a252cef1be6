/*
 * Holds the server's settings and the actions that keep the app list on disk in step with them.
 * The constructor chooses the config file path and app directory (blank arguments mean defaults)
 * and the encryption key. load then parses the file, selects the section named by "env", reads its
 * "server" settings and the optional "admin" section, and finally has AppConfig read
 * applications.yaml from the app directory. The add, update and delete methods change app folders
 * and save applications.yaml. encrypt and decrypt use the current key as the AES256TextEncryptor
 * password.
 */
package com.jalsalix.aussomserver.config;

import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsalix.aussomserver.ZenvenexServer;
import com.jalsalix.aussomserver.ZenvenexServerAppBase;
import com.jalsalix.aussomserver.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.jasypt.util.text.AES256TextEncryptor;
import org.yaml.snakeyaml.Yaml;

public class Config {

	/**
	 * Empty until the constructor or loadYaml sets it. It is the password for encrypt and decrypt,
	 * so both must see the same value.
	 */
	private String key = "";
	private KpiUsage usage = new KpiUsage();
	private String environment = "local";
	private String fileName = "";
	private String name = "Integration Platform Server";
	private String host = "localhost";
	private int port = 8080;
	private String appDir = "apps";
	private String logDir = "logs";
	private String logLevel = "info";
	private boolean debugLogging = false;
	private PublicResourceCacheConfig cache = PublicResourceCacheConfig.defaults();
	private AppConfig appConfig = new AppConfig();
	private AdminServerConfig adminServerConfig = new AdminServerConfig();
	private ZenvenexMap properties = new ZenvenexMap();
	private int schedulerThreadPoolSize = 4;
	private long schedulerShutdownGraceMs = 5000L;
	private long listenerDrainTimeoutMs = 5000L;
	private boolean listenerAutoRestart = false;
	private long listenerAutoRestartBackoffMs = 5000L;
	private int listenerAutoRestartMaxAttempts = -1;
	private String listenerThreadNamePrefix = "zenvenex-listener-";
	private boolean dapEnabled = false;
	private int dapPort = 4711;

	public String getEnvironment() {
		return environment;
	}

	public String getFileName() {
		return fileName;
	}

	public String getName() { return name; }

	public void setName(String Name) { name = Name; }

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getAppDir() {
		return appDir;
	}

	public void setAppDir(String appDir) {
		this.appDir = appDir;
	}

	public String getLogDir() {
		return logDir;
	}

	public void setLogDir(String logDir) {
		this.logDir = logDir;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isDebugLogging() {
		return debugLogging;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public AppConfig getAppConfig() { return appConfig; }

	public PublicResourceCacheConfig getCache() { return cache; }
	public void setCache(PublicResourceCacheConfig cache) { this.cache = cache; }

	public AdminServerConfig getAdminServerConfig() { return adminServerConfig; }

	public String getKey() { return key; }

	public int getSchedulerThreadPoolSize() { return schedulerThreadPoolSize; }

	public long getSchedulerShutdownGraceMs() { return schedulerShutdownGraceMs; }

	public long getListenerDrainTimeoutMs() { return listenerDrainTimeoutMs; }

	public boolean isListenerAutoRestart() { return listenerAutoRestart; }

	public long getListenerAutoRestartBackoffMs() { return listenerAutoRestartBackoffMs; }

	public int getListenerAutoRestartMaxAttempts() { return listenerAutoRestartMaxAttempts; }

	public String getListenerThreadNamePrefix() { return listenerThreadNamePrefix; }

	public boolean isDapEnabled() { return dapEnabled; }

	public int getDapPort() { return dapPort; }

	public ZenvenexMap getProperties() { return properties; }

	public void setProperties(ZenvenexMap properties) { this.properties = properties; }

	/**
	 * Both arguments are trimmed, so neither may be null; a blank value selects the default.
	 */
	public Config(String configFile, String appDir) {

		// Check for the config file to be passed in to program.
		if(!configFile.trim().equals("")) {
			// File passed. Just use it.
			fileName = configFile.trim();
			console.get().info("Looking for config in provided file (-cf): " + fileName);
		}else {
			fileName = "config.yaml";
			console.get().info("No config file provided (-cf), using './config.yaml'.");
		}

		// Check for the app directory.
		if(!appDir.trim().equals("")) {
			// Dir passed. Just use it.
			this.appDir = appDir.trim();
			console.get().info("Looking for apps in provided app directory (-ad): " + this.appDir);
		}else{
			this.appDir = "apps";
			console.get().info("No app directory provided (-ad), using './apps'.");
		}

		// Check for key passed in to program. Otherwise use key in config file.
		if (Util.hasSystemValue("aussomserver.key")) {
			this.key = Util.getSystemValue("aussomserver.key");
			console.get().info("Secure key provided as program argument (-Daussomserver.key), well done!");
		}else {
			// When no system property is set, the key is taken from the Config the server already
			// holds, so a newly built Config keeps the earlier key. If there is none, or its key
			// is empty, only an error is logged and key stays empty.
			if(ZenvenexServer.get().getConfig() != null && !ZenvenexServer.get().getConfig().getKey().equals("")) {
				this.key = ZenvenexServer.get().getConfig().getKey();
				console.get().warn("Key not passed to program with VM arg (-Daussomserver.key), using config file key instead. This should not be used for production!");
			}else {
				console.get().err("No key found!!! You must supply one to the program (-Daussomserver.key) or in the config file!");
			}
		}
	}

	public void load() throws Exception {
		loadYaml();

		// Load applications
		String rootAppDir = appDir;
		// Adds a trailing slash so AppConfig can append file names, so "apps" becomes "apps/". An
		// empty value stays empty, and applications.yaml is then looked up in the working
		// directory.
		if(!rootAppDir.equals("") && !rootAppDir.endsWith("/")) {
			rootAppDir += "/";
		}
		appConfig.load(rootAppDir);
	}

	/**
	 * The folder and template file are created before the app is registered and saved, so a write
	 * failure throws before the map or applications.yaml changes.
	 */
	public void addAppConfig(ZenvenexServerAppBase hab) throws IOException {
		createAppOnDisk(hab);
		getAppConfig().addAppConfig(hab);
		getAppConfig().save();
	}

	/**
	 * The app object is already in the map, so saving writes whatever settings it now holds. This
	 * method only makes sure the public directory exists first.
	 */
	public void updateAppConfig(ZenvenexServerAppBase hab) throws IOException {
		// If the path doesn't exist, create it.
		if(!hab.getPublicHttpDirectory().equals("")) {
			File publicHttpDir = new File(hab.getAppDirectory() + "/" + hab.getPublicHttpDirectory());
			if (!publicHttpDir.exists()) {
				publicHttpDir.mkdirs();
			}
		}
		getAppConfig().save();
	}

	public void deleteAppConfig(ZenvenexServerAppBase hab) throws IOException {
		// The two-argument remove deletes the entry only if the name maps to an equal app. The
		// file is saved before the folder is deleted recursively.
		getAppConfig().getApplications().remove(hab.getAppName(), hab);
		getAppConfig().save();
		removeAppOnDisk(hab);
	}

	public KpiUsage getKpiUsage() {
		return usage;
	}

	/**
	 * Serializes the current usage record to a JSON string with Jackson.
	 */
	public String getUsage() throws JsonProcessingException {
		UsageRecord rec = this.usage.getUsageRecord();
		ObjectMapper om = new ObjectMapper();
		return om.writeValueAsString(rec);
	}

	protected void loadYaml() throws Exception {
		Yaml yaml = new Yaml();

		// Open and parse the config file.
		File f = new File(fileName);
		Map<String, Object> root;
		try (InputStream is = new FileInputStream(f)) {
			// Parse file to map.
			root = yaml.load(is);
		}

		// A non-blank key in the config file is used when no key is passed to the program.
		if (!Util.hasSystemValue("aussomserver.key") && root.containsKey("key") && !root.get("key").toString().trim().equals("")) {
			key = root.get("key").toString().trim();
		}

		// Required sections: "env" names the environment, and that name must be a top-level
		// map holding "server". For example, env: local requires local: server:.
		// Get default environment
		if (root.containsKey("env")) {
			environment = root.get("env").toString().trim();
		}else {
			throw new ConfigurationException("Error processing config file '" + fileName + "', no 'env' defined! (ie env: local)");
		}

		// Load the environment section.
		if(root.containsKey(environment)) {
			// Process environment
			Map<String, Object> env = (Map<String, Object>)root.get(environment);

			if(env.containsKey("server")) {
				// Load server config.
				loadServer((Map<String, Object>)env.get("server"));
			}else {
				throw new ConfigurationException("Error processing config file '" + fileName + "', no server section found in env '" + environment + "'!");
			}
		}else {
			throw new ConfigurationException("Error processing config file '" + fileName + "', the environment section '" + environment + "' wasn't found!");
		}

		// Load optional admin config
		if(root.containsKey("admin")) {
			Map<String, Object> admin = (Map<String, Object>) root.get("admin");
			this.adminServerConfig.load(admin);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadServer(Map<String, Object> server) throws Exception{
		// Each value keeps its current default when absent. port must be an integer in the YAML,
		// since a quoted "8080" is a String and fails the int cast.
		this.name = (String)server.getOrDefault("name", this.name);
		this.host = (String)server.getOrDefault("host", this.host);
		this.port = (int)server.getOrDefault("port", this.port);
		this.appDir = (String)server.getOrDefault("appDir", this.appDir);
		this.logDir = (String)server.getOrDefault("logDir", this.logDir);
		this.logLevel = (String)server.getOrDefault("logLevel", this.logLevel);
		this.debugLogging = (boolean)server.getOrDefault("debugLogging", this.debugLogging);

		Object cacheMap = server.get("cache");
		// A cache value that is not a map is ignored, and the defaults are kept.
		if (cacheMap instanceof Map) {
			this.cache.applyFromMap((Map<String, Object>) cacheMap);
		}

		// Optional scheduler, listener and DAP sections; a missing value keeps its default.
		Map<String, Object> scheduler = (Map<String, Object>) server.getOrDefault("scheduler", Map.of());
		this.schedulerThreadPoolSize = ((Number) scheduler.getOrDefault("threadPoolSize", this.schedulerThreadPoolSize)).intValue();
		this.schedulerShutdownGraceMs = ((Number) scheduler.getOrDefault("shutdownGraceMs", this.schedulerShutdownGraceMs)).longValue();
		Map<String, Object> listener = (Map<String, Object>) server.getOrDefault("listener", Map.of());
		this.listenerDrainTimeoutMs = ((Number) listener.getOrDefault("drainTimeoutMs", this.listenerDrainTimeoutMs)).longValue();
		this.listenerAutoRestart = (boolean) listener.getOrDefault("autoRestart", this.listenerAutoRestart);
		this.listenerAutoRestartBackoffMs = ((Number) listener.getOrDefault("autoRestartBackoffMs", this.listenerAutoRestartBackoffMs)).longValue();
		this.listenerAutoRestartMaxAttempts = ((Number) listener.getOrDefault("autoRestartMaxAttempts", this.listenerAutoRestartMaxAttempts)).intValue();
		this.listenerThreadNamePrefix = (String) listener.getOrDefault("threadNamePrefix", this.listenerThreadNamePrefix);
		Map<String, Object> dap = (Map<String, Object>) server.getOrDefault("dap", Map.of());
		this.dapEnabled = (boolean) dap.getOrDefault("enabled", this.dapEnabled);
		this.dapPort = ((Number) dap.getOrDefault("port", this.dapPort)).intValue();
	}

	private void createAppOnDisk(ZenvenexServerAppBase hab) throws IOException {
		File appDir = new File(hab.getAppDirectory());
		if(!appDir.exists()) {
			appDir.mkdirs();
		}

		// If this is a web based app, create the "public" path for it.
		if(hab.getPublicHttpDirectory() != null && !hab.getPublicHttpDirectory().equals("")) {
			File publicHttpDir = new File(hab.getAppDirectory() + "/" + hab.getPublicHttpDirectory());
			if (!publicHttpDir.exists()) {
				publicHttpDir.mkdirs();
			}
		}

		// Create the root file based on the app name.
		String template = "/**\n" +
				" * This is the hello world app! It does nothing amazing\n" +
				" * but demonstrates how to build an Zenvenex app.\n" +
				" */\n" +
				"class " + hab.getAppName() + " : AppBase {\n" +
				"    public index(req) {\n" +
				"        req.send(\"Hello World!\");\n" +
				"    }\n" +
				"}\n";
		// For an app named "Shop" this writes "<appDirectory>/Shop.aus" declaring class Shop. An
		// existing file with that name is overwritten.
		Util.writeFile(hab.getAppDirectory() + "/" + hab.getAppName() + ".aus", template);
	}

	private void removeAppOnDisk(ZenvenexServerAppBase hab) throws IOException {
		File dir = new File(hab.getAppDirectory());
		if(dir.exists()) {
			Util.deleteDirectory(dir);
		}
	}

	/**
	 * Any failure is logged and an empty string is returned, so callers get "" rather than an
	 * exception.
	 */
	public String encrypt(String toEncrypt) {
		String encrypted = "";
		try {
			AES256TextEncryptor enc = new AES256TextEncryptor();
			enc.setPassword(key);
			encrypted = enc.encrypt(toEncrypt);
		}catch(Exception e) {
			console.get().err(e.getMessage());
		}

		return encrypted;
	}

	/**
	 * Needs the same key that was used to encrypt. With a different key, decryption fails, the
	 * error is logged and "" is returned.
	 */
	public String decrypt(String toDecrypt) {
		String decrypted = "";
		try {
			AES256TextEncryptor enc = new AES256TextEncryptor();
			enc.setPassword(key);
			decrypted = enc.decrypt(toDecrypt);
		}catch(Exception e) {
			console.get().err(e.getMessage());
		}

		return decrypted;
	}
}
