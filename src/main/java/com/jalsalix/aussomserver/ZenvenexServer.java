package com.jalsalix.aussomserver;

import com.zenvenex.Environment;
import com.zenvenex.LoggingInt;
import com.zenvenex.stdlib.Lang;
import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.dap.DapService;
import com.jalsalix.aussomserver.listener.ClientListener;
import com.jalsalix.aussomserver.listener.ClientListenerInt;
import com.jalsalix.aussomserver.listener.ListenerOverride;
import com.jalsalix.aussomserver.scheduler.SchedulerService;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class ZenvenexServer implements HttpHandler {
    /** Persists the one instance of this class */
    static ZenvenexServer instance = null;

    /** Persists the config class */
    private Config cfg;

    /** Logger class */
    private ZenvenexServerAppLogger zenvenexServerLogger;

    /** Listener registry keyed by app name. Entries are stopped per app
     * (via stopAppListeners) or on graceful shutdown (via shutdownListeners). */
    private final Map<String, List<ClientListener>> listenersByApp = new ConcurrentHashMap<>();
    /** True once startServer() has launched listeners. Subsequent registerListener calls
     * after this point start the worker immediately. */
    private volatile boolean listenersStarted = false;

    /** Set to true when JVM shutdown begins. */
    private static final AtomicBoolean shutdownPending = new AtomicBoolean(false);

    /** Hardcoded version string */
    public static String version = "0.12.3";

    /** App file editable extensions - these are the file extensions that can be edited in the admin console */
    public static String[] editableFileExtensions = {"aus", "txt", "html", "css", "js"};

    /** Returns true once JVM shutdown has been requested. */
    public static boolean isShutdownPending() { return shutdownPending.get(); }

    /** Zenvenex callbacks to invoke when JVM shutdown begins. They are invoked serially
     *  from onShutdown() before any service drain happens. */
    private static final List<ZenvenexCallback> shutdownCallbacks =
            Collections.synchronizedList(new ArrayList<>());

    /** Register a Zenvenex callback to run when the JVM shutdown hook fires. Null is ignored. */
    public static void registerShutdownCallback(ZenvenexCallback cb) {
        if (cb != null) shutdownCallbacks.add(cb);
    }

    /**
     * Default constructor
     */
    private ZenvenexServer() {
        // Nothing to do at this point
    }

    /**
     * Returns this class instance
     * @return Instance of this
     */
    public static ZenvenexServer get() {
        if (instance == null) {
            // Lazily created on first call with no locking.
            instance = new ZenvenexServer();
        }

        return instance;
    }

    /**
     * Initializes this session.
     * @param configFile Config file path.
     * @param appDir Applications directory.
     * @throws Exception If an error occurs.
     */
    public void init(String configFile, String appDir) throws Exception {
        init(configFile, appDir, null);
    }

    /**
     * Variant of init() that lets the caller mutate the freshly-loaded Config before
     * subsystems start. Hook fires after cfg.load() and before schedulerThreadPoolSize
     * is read and SchedulerService.init() runs, so overrides reach their consumers.
     */
    public void init(String configFile, String appDir, Consumer<Config> postLoadHook) throws Exception {
        // Pull over any included aus files from the jar.
        addLangIncludes();

        // Load the config file
        cfg = new Config(configFile, appDir);
        cfg.load();

        // Runs before the logger is built and before the scheduler reads its pool size, so
        // overrides of the log dir, log level or pool size take effect.
        if (postLoadHook != null) {
            postLoadHook.accept(cfg);
        }

        // Register logger
        zenvenexServerLogger = new ZenvenexServerAppLogger(get().getConfig().getLogDir(), "zenvenex-server.system", getConfig().getLogLevel());
        registerZenvenexServerLogger();

        // Log config loaded status
        console.get().info("Loaded config file '" + cfg.getFileName() + "' with " + cfg.getAppConfig().getApplications().size() + " applications.");

        // Initialize scheduler service
        SchedulerService.get().init(cfg.getSchedulerThreadPoolSize());

        // Initialize & start the DAP debug adapter
        DapService.get().init(cfg);
        DapService.get().start();

        // Add JVM shutdown hook so shutdown triggers a graceful drain.
        Runtime.getRuntime().addShutdownHook(new Thread(this::onShutdown, "zenvenex-server-shutdown"));
    }

    /** Called on JVM shutdown hook. Runs the registered shutdown callbacks, then drains
     *  the scheduler, then the listeners, then the DAP service. */
    private void onShutdown() {
        // Set first, so code running during the callbacks and drains can see that shutdown has
        // begun.
        shutdownPending.set(true);

        // Run Zenvenex-registered shutdown callbacks before any service drain runs.
        // They run serially on this shutdown-hook thread with a cloned environment.
        // Snapshot under lock to avoid ConcurrentModificationException if
        // registerShutdownCallback is called while we're iterating.
        List<ZenvenexCallback> snapshot;
        synchronized (shutdownCallbacks) {
            snapshot = new ArrayList<>(shutdownCallbacks);
        }
        // Each callback runs in a clone of its own environment. A throw is logged and the next
        // callback still runs.
        for (ZenvenexCallback cb : snapshot) {
            try {
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                cb.call(env, new ZenvenexList());
            } catch (Throwable t) {
                console.get().err("onBeforeShutdown callback threw: " + t.getMessage());
            }
        }

        // Drain Java-side subsystems in order.
        SchedulerService.get().shutdown(getConfig().getSchedulerShutdownGraceMs());
        shutdownListeners(getConfig().getListenerDrainTimeoutMs());
        DapService.get().shutdown();
    }

    /**
     * Registers this as a listener to the console logger interface.
     */
    public void registerZenvenexServerLogger() {
        console.get().register(zenvenexServerLogger);
    }

    /**
     * Adds libs to the language.
     */
    public void addLangIncludes() {
        Lang.get().getLangIncludes().put("aussomserver.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/aussomserver.aus"));
        Lang.get().getLangIncludes().put("jdbc.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/jdbc.aus"));
        Lang.get().getLangIncludes().put("http.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/http.aus"));
        Lang.get().getLangIncludes().put("yaml.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/yaml.aus"));
        Lang.get().getLangIncludes().put("file.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/file.aus"));
        Lang.get().getLangIncludes().put("markdown.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/markdown.aus"));
        Lang.get().getLangIncludes().put("xml.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/xml.aus"));
        Lang.get().getLangIncludes().put("ssh.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/ssh.aus"));
        Lang.get().getLangIncludes().put("sendgrid.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/sendgrid.aus"));
        Lang.get().getLangIncludes().put("lucene.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/lucene.aus"));
        Lang.get().getLangIncludes().put("firebase.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/firebase.aus"));
        Lang.get().getLangIncludes().put("aunitserver.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/aunitserver.aus"));
        Lang.get().getLangIncludes().put("thread.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/thread.aus"));
        Lang.get().getLangIncludes().put("app.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/app.aus"));
        Lang.get().getLangIncludes().put("zip.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/zip.aus"));
        Lang.get().getLangIncludes().put("codec.aus", com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/aus/codec.aus"));
    }

    /**
     * Getter for cfg
     * @return Value of cfg
     */
    public Config getConfig() {
        return cfg;
    }

    /**
     * Ensures a default Config exists. No-op if a config was already set.
     */
    public void ensureDefaultConfig(String appDir) {
        if (cfg == null) {
            // Only fills in a config when none exists. A null appDir is replaced so that Config
            // never receives null.
            cfg = new Config("", appDir == null ? "" : appDir);
        }
    }

    /**
     * Returns the configured app directory.
     */
    public String getAppRootDir() {
        return getConfig().getAppDir();
    }

    /**
     * Adds a new application configuration and sets up its logging. Throws if the config add fails so the caller knows to act on the failure.
     * @param hab Base application configuration.
     * @throws Exception Thrown when adding the app to the config fails.
     */
    public void addAppConfig(ZenvenexServerAppBase hab) throws Exception {
        // Add config
        getConfig().addAppConfig(hab);

        // Set up app
        if (hab.isEnabled()) {
            // Only enabled apps are initialised. The config entry is added either way, and a
            // failed add throws before any setup.
            initApp(hab.appName);

            // Register as a logging listener.
            console.get().register(zenvenexServerLogger);
        }
    }

    /**
     * Updates an application configuration.
     * @param hab Base application configuration.
     * @throws IOException Thrown if there is an issue.
     */
    public void updateAppConfig(ZenvenexServerAppBase hab) throws IOException {
        // Update config
        getConfig().updateAppConfig(hab);
    }

    /**
     * Deletes an application configuration.
     * @param hab Base application configuration.
     */
    public void deleteAppConfig(ZenvenexServerAppBase hab) throws Exception {
        // If the application is running, stop it
        if (hab.isEnabled()) {
            // This only clears the flag, and from then on handleRequest stops routing requests to
            // the app.
            hab.setEnabled(false);
        }
        // Its listeners and scheduled jobs are stopped too, so none outlives the app.
        if (hab instanceof ZenvenexServerApp) {
            stopAppListeners((ZenvenexServerApp) hab);
        }
        SchedulerService.get().cancel(hab.getAppName());

        // Delete from config
        getConfig().deleteAppConfig(hab);
    }

    /**
     * Initializes the applications in the config.
     */
    public void initApps() throws Exception {
        // Init enabled apps.
        for (String appName : cfg.getAppConfig().getApplications().keySet()) {
            // A failure in one app is logged and the loop goes on to the remaining apps.
            try {
                // Start the application
                initApp(appName);
            } catch (Exception e) {
                // Register as a logging listener if one isn't already.
                console.get().register(zenvenexServerLogger);
                // Log exception if there was an issue starting the app.
                console.get().err("Failed to initialize app '" + appName + "'. " + e.getMessage());
            }
        }

        // Register as a logging listener if one isn't already.
        console.get().register(zenvenexServerLogger);
    }

    /**
     * Starts the undertow http server.
     */
    public void startServer() {
        console.get().info("Starting ZenvenexServer app server on '" + cfg.getHost() + ":" + cfg.getPort() + "'.");

        // WebSocket handshakes go to the websocket handler, everything else to the blocking HTTP handler.
        ZenvenexWebSocketHandler wsHandler = new ZenvenexWebSocketHandler(this);
        HttpHandler httpFallback = new BlockingHandler(this);

        Undertow server = Undertow.builder()
                .addHttpListener(cfg.getPort(), cfg.getHost())
                // Scripts read the request start time (HttpReq.getReqStartTime).
                .setServerOption(UndertowOptions.RECORD_REQUEST_START_TIME, true)
                .setHandler(new WebSocketProtocolHandshakeHandler(wsHandler, httpFallback))
                .build();
        server.start();

        // Start scheduler after the listener is ready. A scheduler start failure is logged
        // and doesn't abort listener startup.
        try {
            // The HTTP listener is already accepting requests by now. A scheduler failure is
            // logged and does not stop the server.
            SchedulerService.get().start();
        } catch (Exception e) {
            console.get().err("SchedulerService failed to start: " + e.getMessage());
        }

        // Start registered client listeners last.
        startListeners();
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        // Increment total request count metric
        cfg.getKpiUsage().incrementTotalRequests();

        // See if an app is handling this request
        boolean found = false;

        // Loop through apps and see if it's handled.
        for (String appName : cfg.getAppConfig().getApplications().keySet()) {
            ZenvenexServerAppBase app = cfg.getAppConfig().getApplications().get(appName);
            // Matching uses the lowercased path with its leading slash dropped: "/Demo/x" becomes
            // "demo/x" and matches an app named "demo". "/demo" alone has no trailing slash and
            // falls through to a 404.
            if (exchange.getRequestPath().toLowerCase().substring(1).startsWith(appName + "/")) {
                // If this app is enabled, we'll take it.
                if (app.isEnabled()) {
                    // Only an enabled app counts as found. The first app whose prefix matches ends
                    // the loop, so a disabled match gives a 404 and no other app is tried.
                    found = true;
                    try {
                        // Handle the request in this app
                        app.handle(exchange);
                    } catch(Exception e) {
                        handle500(exchange, e);
                    }
                }

                // Break loop since we either took it or didn't.
                break;
            }
        }

        // If no one handled it then 404.
        if (!found) {
            // Call 404 handler
            handle404(exchange);
        }
    }

    /**
     * Loads up the application and calls its init() method.
     * @param appName Application name.
     */
    private void initApp(String appName) throws Exception {
        // Register as a logging listener if one isn't already.
        console.get().register(zenvenexServerLogger);
        console.get().info("Initializing and starting app '" + appName + "'.");

        // Load the application
        ZenvenexServerAppInt app = cfg.getAppConfig().getApplications().get(appName);

        // Initialize the application. ZenvenexServerApp.init() first stops the listeners of its
        // previous instance, on this path and on an admin or file-change reload alike.
        app.init();
    }

    /**
     * Handles a 404 error.
     * @param exchange The HTTP server exchange.
     */
    private void handle404(HttpServerExchange exchange) {
        console.get().info("[404] NOT_FOUND '" + exchange.getRequestPath() + "' ");
        exchange.setResponseCode(StatusCodes.NOT_FOUND);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>404 - Not Found</TITLE></HEAD><BODY><H1>404 - Not Found</H1></BODY></HTML>");
    }

    /**
     * Handles a 500 thrown exception.
     * @param exchange The HTTP server exchange.
     * @param e The thrown exception.
     */
    private void handle500(HttpServerExchange exchange, Exception e) {
        cfg.getKpiUsage().incrementTotalUnhandledExceptions();
        console.get().err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + e.getMessage());
        exchange.setResponseCode(StatusCodes.INTERNAL_SERVER_ERROR);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        // Escape the message so it can't inject markup into the page.
        String safeMsg = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>500 - Internal Server Error</TITLE></HEAD><BODY><H1>500 - Internal Server Error</H1><p>" + safeMsg + "</p></BODY></HTML>");
    }

    /**
     * Registers a long-running listener for an app. Listeners registered after startServer()
     * are started immediately; listeners registered before startServer() are launched by
     * startListeners() during boot.
     * @param app Parent app.
     * @param listener Listener to register.
     */
    public synchronized void registerListener(ZenvenexServerApp app, ClientListenerInt listener) {
        // The per-app lists are plain ArrayLists. Every method that reads or changes them holds
        // this object's lock, and that lock keeps them consistent.
        ClientListener e = buildClientListener(app, listener);
        listenersByApp.computeIfAbsent(app.getAppName(), k -> new ArrayList<>()).add(e);

        // If the server is already running, start this one inline.
        if (listenersStarted && e.enabled) {
            startListenerWorker(e);
        }
    }

    /**
     * Unregisters a previously-registered listener, stopping only that listener.
     * @param app Parent app.
     * @param listener Listener to remove.
     */
    public synchronized void unregisterListener(ZenvenexServerApp app, ClientListenerInt listener) {
        List<ClientListener> entries = listenersByApp.get(app.getAppName());
        if (entries == null) return;
        // Without a loaded Config, the drain wait falls back to 5000 ms.
        long drainMs = cfg != null ? cfg.getListenerDrainTimeoutMs() : 5000L;
        for (Iterator<ClientListener> it = entries.iterator(); it.hasNext();) {
            ClientListener e = it.next();
            // Matches on identity, not equals(), and removes only the first such entry.
            if (e.listener == listener) {
                it.remove();
                stopListenerWorker(e, drainMs);
                break;
            }
        }
    }

    /**
     * Stops every listener registered against the given app and removes them from the
     * registry. Each listener is stopped and its worker given listenerDrainTimeoutMs to exit.
     * Called on app (re)initialization.
     * @param app App whose listeners to stop.
     */
    public synchronized void stopAppListeners(ZenvenexServerApp app) {
        List<ClientListener> entries = listenersByApp.remove(app.getAppName());
        if (entries == null) return;
        long drainMs = cfg != null ? cfg.getListenerDrainTimeoutMs() : 5000L;
        for (ClientListener e : entries) {
            stopListenerWorker(e, drainMs);
        }
    }

    /**
     * Snapshot of all registered listeners across all apps.
     */
    public synchronized List<ClientListener> listenersSnapshot() {
        List<ClientListener> out = new ArrayList<>();
        for (List<ClientListener> entries : listenersByApp.values()) {
            out.addAll(entries);
        }
        return out;
    }

    /**
     * Starts every currently-registered listener. Called from startServer() once. Idempotent
     * — calling it twice is a no-op.
     */
    private synchronized void startListeners() {
        if (listenersStarted) return;
        // Set before the loop. Any registerListener call that waits on this lock then sees true
        // and starts its own worker.
        listenersStarted = true;
        for (List<ClientListener> entries : listenersByApp.values()) {
            for (ClientListener e : entries) {
                if (e.enabled && e.workerThread == null) {
                    startListenerWorker(e);
                }
            }
        }
    }

    /**
     * Stops all listeners cooperatively. Called from the JVM shutdown hook after the
     * scheduler has drained.
     * @param graceMs Ms to wait for each listener's worker to exit.
     */
    private synchronized void shutdownListeners(long graceMs) {
        for (List<ClientListener> entries : listenersByApp.values()) {
            for (ClientListener e : entries) {
                stopListenerWorker(e, graceMs);
            }
        }
        // Clearing the registry and resetting the flag means a listener registered after shutdown
        // is stored but not started.
        listenersByApp.clear();
        listenersStarted = false;
    }

    /**
     * Builds a ClientListener wrapping the given listener + app, resolving each retry knob
     * with per-app override → server Config → fallback.
     */
    private ClientListener buildClientListener(ZenvenexServerApp app, ClientListenerInt listener) {
        // Each setting takes the per-listener override if present, then the Config value, then a
        // fixed default. With no override and no Config, the result is enabled=true,
        // autoRestart=false, backoff 5000 ms and maxAttempts -1 (unlimited).
        ListenerOverride ov = app.getListenerOverrides().get(listener.getName());
        boolean enabled = ov != null && ov.hasEnabled() ? ov.getEnabled() : true;
        boolean autoRestart = ov != null && ov.hasAutoRestart() ? ov.getAutoRestart()
                : (cfg != null ? cfg.isListenerAutoRestart() : false);
        long backoff = ov != null && ov.hasAutoRestartBackoffMs() ? ov.getAutoRestartBackoffMs()
                : (cfg != null ? cfg.getListenerAutoRestartBackoffMs() : 5000L);
        int maxAttempts = ov != null && ov.hasAutoRestartMaxAttempts() ? ov.getAutoRestartMaxAttempts()
                : (cfg != null ? cfg.getListenerAutoRestartMaxAttempts() : -1);
        return new ClientListener(app, listener, enabled, autoRestart, backoff, maxAttempts);
    }

    /**
     * Spawns a non-daemon worker thread that runs the listener's receive loop.
     */
    private void startListenerWorker(ClientListener e) {
        String prefix = cfg != null ? cfg.getListenerThreadNamePrefix() : "zenvenex-listener-";
        String tname = prefix + e.app.getAppName() + "-" + e.listener.getName();
        Thread t = new Thread(() -> runListenerReceiveLoop(e), tname);
        // Non-daemon, so a running listener keeps the JVM alive until it is stopped.
        t.setDaemon(false);
        // Set before start(), so the null check in startListeners() sees this worker and does not
        // start it twice.
        e.workerThread = t;
        t.start();
    }

    /**
     * Wraps the listener.start() call in a restart loop if autoRestart is set. For the
     * duration of this worker thread the app logger (wrapped by DapService) is the console
     * logger and the app's current engine is bound to DapService.
     */
    private void runListenerReceiveLoop(ClientListener e) {
        ZenvenexServerAppLogger logger = e.app.getAppLogger();
        // Save the currently registered console logger so it can be restored on worker exit.
        LoggingInt previous = console.get().getLoggingInt();
        console.get().register(DapService.get().wrapLogger(logger));
        DapService.get().bindThread(e.app.getCurrentEngine());
        try {
            int attempt = 0;
            while (true) {
                try {
                    logger.info("[listener " + e.listener.getName() + "] start");
                    e.listener.start(); // blocks until stop() or return
                    logger.info("[listener " + e.listener.getName() + "] stopped");
                    return; // clean exit
                } catch (Throwable t) {
                    String msg = t.getMessage() == null ? t.toString() : t.getMessage();
                    logger.err("[listener " + e.listener.getName() + "] failed: " + msg);
                    if (!e.autoRestart) return;
                    attempt++;
                    if (e.autoRestartMaxAttempts >= 0 && attempt > e.autoRestartMaxAttempts) {
                        logger.err("[listener " + e.listener.getName() + "] exhausted " + e.autoRestartMaxAttempts + " restart attempts");
                        return;
                    }
                    logger.info("[listener " + e.listener.getName() + "] restart attempt " + attempt + " in " + e.autoRestartBackoffMs + "ms");
                    // An interrupt during the backoff sleep ends the worker and keeps the
                    // interrupt flag set, so a worker can be ended while it waits between
                    // attempts.
                    try { Thread.sleep(e.autoRestartBackoffMs); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
                }
            }
        } finally {
            DapService.get().unbindThread();
            if (previous != null) {
                console.get().register(previous);
            }
        }
    }

    /**
     * Calls stop() on a listener and waits up to graceMs for its worker thread to exit.
     */
    private void stopListenerWorker(ClientListener e, long graceMs) {
        try {
            // stop() is called even if the worker never started, and a throwing stop() is logged
            // so that the join and the remaining listeners still run.
            e.listener.stop();
        } catch (Throwable t) {
            console.get().err("[listener " + e.listener.getName() + "] stop threw: "
                    + (t.getMessage() == null ? t.toString() : t.getMessage()));
        }
        Thread w = e.workerThread;
        if (w != null && w.isAlive()) {
            // In Java, join(0) waits with no limit, so a graceMs of 0 blocks until the worker
            // exits. If interrupted, the flag is restored and the liveness check below still runs.
            try { w.join(graceMs); }
            catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            if (w.isAlive()) {
                console.get().warn("[listener " + e.listener.getName() + "] did not exit within " + graceMs + "ms");
            }
        }
    }
}
