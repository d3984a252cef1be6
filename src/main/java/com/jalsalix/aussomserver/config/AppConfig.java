/*
 * Keeps the server's applications in a map keyed by app name, and loads and saves them through an
 * "applications.yaml" file under the app root directory. load records the root directory before
 * anything else. Both directions depend on it: app directories are stored relative to the root in
 * the YAML and prefixed with it in memory. loadYaml parses the file and passes the "applications"
 * list to loadApplications, which builds one ZenvenexServerApp per entry and fills in defaults for
 * missing settings. saveYaml writes every app's settings back as a list under "applications".
 */
package com.jalsalix.aussomserver.config;

import com.jalsalix.aussomserver.ZenvenexServerApp;
import com.jalsalix.aussomserver.ZenvenexServerAppBase;
import com.jalsalix.aussomserver.Util;
import com.jalsalix.aussomserver.listener.ListenerOverride;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.yaml.snakeyaml.Yaml;

public class AppConfig {
	private String fileName = "";
	private String appRootDir = "";
	/**
	 * Adding an app whose name is already present replaces the earlier entry.
	 */
	private Map<String, ZenvenexServerAppBase> applications = new HashMap<>();

	public Map<String, ZenvenexServerAppBase> getApplications() {
		return applications;
	}

	public void setApplications(Map<String, ZenvenexServerAppBase> applications) {
		this.applications = applications;
	}

	/**
	 * The file name is appended directly, so AppRootDir is expected to end with a separator:
	 * "apps/" gives "apps/applications.yaml".
	 */
	public void load(String AppRootDir) throws Exception {
		appRootDir = AppRootDir;
		loadYaml(appRootDir + "applications.yaml");
	}

	public void save() throws IOException {
		saveYaml(appRootDir + "applications.yaml");
	}

	public void addAppConfig(ZenvenexServerAppBase acr) {
		applications.put(acr.getAppName(), acr);
	}

	protected void saveYaml(String FileName) throws IOException {
		Yaml yaml = new Yaml();
		List<Object> applications = new ArrayList<>();
		for(ZenvenexServerAppBase hab : this.applications.values()) {
			Map<String, Object> app = new HashMap<>();
			app.put("name", hab.getAppName());
			app.put("enabled", hab.isEnabled());
			// Drops the first appRootDir.length() characters, which undoes the prefix added on
			// load: with root "apps/" and directory "apps/shop", "shop" is written.
			app.put("appDirectory", hab.getAppDirectory().substring(appRootDir.length()));
			app.put("hostResources", hab.getHostResources());
			app.put("publicHttpDirectory", hab.getPublicHttpDirectory());
			app.put("reloadOnFileChange", hab.getReloadOnFileChange());
			app.put("hostDocEndpoint", hab.getHostDocEndpoint());
			app.put("hostApiEndpoint", hab.getHostApiEndpoint());
			app.put("logLevel", hab.getLogLevel());
			applications.add(app);
		}

		Map<String, Object> data = new HashMap<>();
		data.put("applications", applications);
		// The FileWriter behind writeFile replaces the file's whole content rather than appending
		// to it.
		Util.writeFile(FileName, yaml.dump(data));
	}

	protected void loadYaml(String FileName) throws Exception {

		fileName = FileName;
		Yaml yaml = new Yaml();

		// Open and parse the config file.
		File f = new File(fileName);
		Map<String, Object> root;
		try (InputStream is = new FileInputStream(f)) {
			// Parse file to map.
			root = yaml.load(is);
		}

		// Load the application entries.
		if(root.containsKey("applications")) {
			// Load applications.
			List<Object> appList = (List) root.get("applications");
			// A bare "applications:" key parses to null, and this guard leaves the map unchanged
			// in that case.
			if(appList != null) {
				loadApplications(appList);
			}
		}
	}

	private void loadApplications(List<Object> appList) throws Exception {
		// Loop over apps and load properties.
		for (Object appObj : appList) {
			Map<String, Object> appMap = (Map)appObj;

			// Both name and appDirectory are required. A missing one throws and stops the loop,
			// but apps read before it stay in the map.
			String appName = "";
			String appDirectory = "";
			if (appMap.containsKey("name")) {
				appName = (String)appMap.get("name");
			}else {
				throw new ConfigurationException("Error processing config file '" + this.fileName + "', application defined which has no 'name'.");
			}

			if (appMap.containsKey("appDirectory")) {
				appDirectory = appRootDir + (String)appMap.get("appDirectory");
			}else {
				throw new ConfigurationException("Error processing config file '" + this.fileName + "', application '" + appName + "' has no 'appDirectory'.");
			}

			ZenvenexServerApp app = new ZenvenexServerApp(appName, appDirectory);
			// Defaults apply only when a key is absent; a key present with no value gives null,
			// which fails when cast to boolean.
			app.setEnabled((boolean) appMap.getOrDefault("enabled", true));
			app.setHostResources((boolean) appMap.getOrDefault("hostResources", false));
			app.setPublicHttpDirectory((String) appMap.getOrDefault("publicHttpDirectory", "public"));
			app.setReloadOnFileChange((boolean) appMap.getOrDefault("reloadOnFileChange", false));
			app.setHostDocEndpoint((boolean) appMap.getOrDefault("hostDocEndpoint", false));
			app.setHostApiEndpoint((boolean) appMap.getOrDefault("hostApiEndpoint", false));
			app.setLogLevel((String) appMap.getOrDefault("logLevel", "info"));
			app.setListenerOverrides(ListenerOverride.fromMap(appMap.get("listeners")));

			// A later entry with the same name replaces an earlier one.
			this.applications.put(appName, app);
		}
	}
}
