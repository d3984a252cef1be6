package com.jalsalix.aussomserver;

import io.undertow.server.HttpServerExchange;

import java.nio.file.WatchService;

/**
 * Class that handles an HTTP request and turns it in to a call on
 * a given aus method.
 */
public class ZenvenexServerAppBase implements ZenvenexServerAppInt {
    /**
     * Main zenvenex file name for the app.
     */
    protected String appName = "helloworld.aus";

    /**
     * Enabled flag for the app.
     */
    protected boolean enabled = true;

    /**
     * Directory where zenvenex resources exist.
     */
    protected String appDirectory = "html";

    /**
     * Enable host resources, if found, directly in app directory.
     */
    protected boolean hostResources = false;

    /**
     * Public directory under the app directory.
     */
    protected String publicHttpDirectory = "public";

    /**
     * Flag that states whether the app should reloaded on file change.
     */
    protected boolean reloadOnFileChange = false;

    /**
     * WatchService to get messages when the filesystem changes.
     */
    protected WatchService watchService;

    /**
     * Flag that states whether the app hosts the doc endpoint.
     */
    protected boolean hostDocEndpoint = false;

    /**
     * Flag that states whether to host the api.
     */
    protected boolean hostApiEndpoint = false;

    /**
     * The log level for this app.
     */
    protected String logLevel = "info";

    /**
     * Gets the name of the directory that the app is hosted in which will play in to the
     * overall host path.
     * @return Relative app path.
     */
    public String getAppDirectory() {
        // The app script, the include path and the public directory are all resolved under this
        // directory.
        return this.appDirectory;
    }

    /**
     * Gets the name of the aus app file.
     * @return Main app's file name.
     */
    public String getAppName() {
        // ZenvenexServerApp uses this value as the request path prefix, as the script file stem and
        // as the main class name.
        return this.appName;
    }

    /**
     * Flag that states whether static resources are hosted in the app.
     * @return True if hosting.
     */
    public boolean getHostResources() {
        return this.hostResources;
    }

    /**
     * Sets whether to host public resources in the public directory of the ap.
     * @param hostResources True to enable.
     */
    public void setHostResources(boolean hostResources) {
        this.hostResources = hostResources;
    }

    /**
     * Public directory under the app directory. The name of the directory does not need to be public.
     * @param publicHttpDirectory The name of the directory under the app directory that public resorces live.
     */
    public void setPublicHttpDirectory(String publicHttpDirectory) {
        // Resolved relative to the app directory. Requests are only served from inside it, after
        // ".." is normalized.
        this.publicHttpDirectory = publicHttpDirectory;
    }

    /**
     * Get the name of the public http host directory.
     * @return Public directory name under app dir.
     */
    public String getPublicHttpDirectory() {
        return this.publicHttpDirectory;
    }

    /**
     * Gets whether to reload the app on file changes. Should only be used in development.
     * @return True if enabled.
     */
    public boolean getReloadOnFileChange() {
        return this.reloadOnFileChange;
    }

    /**
     * Sets whether to reload the app on file changes. Should only be used in development.
     * @param reloadOnFileChange False for no, true for yes.
     */
    public void setReloadOnFileChange(boolean reloadOnFileChange) {
        // Read by init and handle. Changing it does not create or close the watch service until
        // the next init.
        this.reloadOnFileChange = reloadOnFileChange;
    }

    /**
     * Gets whether to host the doc endpoint. Only apply when the app has the doc annotation.
     * @return True if the doc endpoint is hosted.
     */
    public boolean getHostDocEndpoint() {
        return this.hostDocEndpoint;
    }

    /**
     * Sets whether the host the doc endpoint. Only applys when the app has the doc annotation.
     * @param hostDocEndpoint True to host.
     */
    public void setHostDocEndpoint(boolean hostDocEndpoint) {
        // /doc is tested before static resources, so while enabled it shadows a public file at
        // that path.
        this.hostDocEndpoint = hostDocEndpoint;
    }


    /**
     * Retrieves whether this particular app is enabled or not.
     *
     * @return Returns true if this app is enabled, otherwise false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled flag for this app.
     *
     * @param enabled  Flag to indicate if this app is enabled or not.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Gets the log level for this app.
     *
     * @return Returns the log level of this app.
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * Sets the log level for this app.
     *
     * @param logLevel Level to set this app's log level to.
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Initializes the aus server application. Gets called by the ZenvenexServer before the server
     * is started.
     *
     * @throws Exception
     */
    @Override
    public void init() throws Exception {
        // This should not be reached, override and implement this function in a subclass.
    }

    /**
     * Main HTTP request handler for the aus app.
     */
    @Override
    public void handle(final HttpServerExchange exchange) {
        // This should not be reached, override and implement this function in a subclass.
    }

    public boolean getHostApiEndpoint()
    {
        // When true, /api serves the YAML built during init, or an empty body if the build failed.
        return this.hostApiEndpoint;
    }

    public void setHostApiEndpoint(boolean hostApiEndpoint)
    {
        this.hostApiEndpoint = hostApiEndpoint;
    }
}
