package com.jalsalix.aussomserver;

import com.zenvenex.CallStack;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.AccessType;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;
import com.jalsalix.aussomserver.config.PublicResourceCacheConfig;
import com.jalsalix.aussomserver.connectors.HttpReqObj;
import com.jalsalix.aussomserver.connectors.WsConnObj;
import com.jalsalix.aussomserver.listener.ListenerOverride;
import com.jalsalix.aussomserver.openapi.ZenvenexApiBuilder;
import com.jalsalix.aussomserver.openapi.OpenApi;
import com.jalsalix.aussomserver.scheduler.SchedulerService;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hosts one aus app. It parses <appName>.aus from the app directory and instantiates the class of
 * the same name. HTTP and WebSocket requests are then routed to that class's public functions by
 * name.
 */
public class ZenvenexServerApp extends ZenvenexServerAppBase implements ZenvenexServerAppInt {
    /**
     * While true, handle() skips the file-change check, so a reload already in progress is not
     * started a second time.
     */
    private Boolean appLoadInProgress = false;

    /** Guards appLoadInProgress; the flag itself is replaced on every set and can't be the lock. */
    private final Object loadLock = new Object();

    private boolean initCompleted = false;

    private ZenvenexServerAppEngine eng;

    private OpenApi api = null;
    private String apiDef = "";

    private ZenvenexObject app;

    private ZenvenexServerAppLogger appLogger;

    /** Per-listener settings from the app's "listeners:" entry in applications.yaml. */
    private Map<String, ListenerOverride> listenerOverrides = new HashMap<>();

    /**
     * Holds bare file names, in the same form a watch event reports. Each recursion of
     * getFilesToCheck relativizes against its own directory, so a nested "css/site.css" is stored
     * as "site.css".
     */
    private List<String> filesToCheck = new ArrayList<>();

    /**
     * Rather than getting these values from the properties object we'll pass them
     * in a constructor to verify that the correct values have been passed. E.g.
     * the app actually exists at the given path with the correct name.
     *
     * @param AppName The name of the aus app.
     * @param AppDirectory The path to the app directory.
     */
    public ZenvenexServerApp(String AppName, String AppDirectory) {
        this.appDirectory = AppDirectory;
        this.appName = AppName;
        initCompleted = false;
    }

    public ZenvenexServerApp(String AppName, String AppDirectory, String PublicHttpDirectory) throws Exception {
        this(AppName, AppDirectory);
        this.publicHttpDirectory = PublicHttpDirectory;
    }

    private boolean getLoadInProgress() {
        synchronized (loadLock) {
            return this.appLoadInProgress;
        }
    }

    private void setAppLoadInProgress(Boolean loadInProgress) {
        synchronized (loadLock) {
            this.appLoadInProgress = loadInProgress;
        }
    }

    /**
     * Used to verify that the app initialized properly.
     *
     * @return True if all app files parsed ok.
     */
    public boolean getInitCompleted() {
        return this.initCompleted;
    }

    /**
     * Called after constructor that init the server app. Synchronized, so a file-change reload and
     * an admin reload never run at the same time.
     */
    @Override
    public synchronized void init() throws Exception {
        // Set before any step so that concurrent requests skip checkForAppReload while parsing
        // runs. The finally block clears it even when a step throws.
        setAppLoadInProgress(true);
        try {
            // Stop the listeners and scheduled jobs of the previous instance first, so its workers
            // aren't orphaned.
            ZenvenexServer.get().stopAppListeners(this);
            SchedulerService.get().cancel(appName);

            // 1. Create engine with server security manager.
            ZenvenexServerAppEngine neng = initEngine();

            // 2. Parse app.
            parseAndInstantiate(neng);

            // 2b. Reject overloaded public functions. The server dispatches HTTP/WS
            // requests by function name only.
            validateNoPublicOverloads(neng);

            // 3. Initialize the open api document.
            initApi(neng);

            // Assign to eng only after all of the above is completed so the invoke
            // handlers do not use a half constructed eng object.
            this.eng = neng;

            // 4. Create event watch service if configured.
            if (this.reloadOnFileChange) {
                // File extensions we care about.
                String[] extensions = { ".aus", ".html", ".css", ".js" };
                // Rebuilt on every init so that files added since the last load are matched too.
                filesToCheck = getFilesToCheck(appDirectory, Arrays.asList(extensions));
                // A reload runs init() again. The previous watch service is closed before a new
                // one replaces it.
                if (this.watchService != null) {
                    this.watchService.close();
                }

                this.watchService = FileSystems.getDefault().newWatchService();
                registerWatchServiceRecursively(appDirectory);
            }
            console.get().register(appLogger);

            appLogger.warn("init(): Initialization complete for app: " + this.appName);
            // Set only after every step succeeds. If the first init throws, the flag stays false
            // and handle() answers every request with a 500.
            this.initCompleted = true;
        } finally {
            setAppLoadInProgress(false);
        }
    }

    protected ZenvenexServerAppEngine initEngine() throws Exception {
        // A new logger is made on every init, so a reload replaces the logger that the handlers
        // write to.
        appLogger = new ZenvenexServerAppLogger(ZenvenexServer.get().getConfig().getLogDir(), appName, logLevel);
        console.get().register(appLogger);
        appLogger.warn("init(): Initialization starting for app: " + this.appName);
        appLogger.warn("init(): appDirectory: " + appDirectory);

        ZenvenexServerAppEngine neng = new ZenvenexServerAppEngine(this, new ZenvenexServerSecurityManager());

        // Add app directory as an include.
        neng.addIncludePath(appDirectory);
        neng.addExcludePath(appDirectory + "/app_data");

        // Include the symbols for the server specific lang ext.
        neng.addInclude("aussomserver.aus");

        return neng;
    }

    /**
     * Builds the OpenAPI YAML once per init, and /api serves this cached text. A failure is logged
     * and leaves apiDef empty, so /api returns an empty body and init still goes on.
     */
    protected void initApi(Engine ceng) {
        try {
            ZenvenexApiBuilder builder = new ZenvenexApiBuilder(ceng, appName);
            StringBuilder api = new StringBuilder();
            this.api = builder.renderApi(api);
            this.apiDef = api.toString();
        } catch(Exception e){
            console.get().register(appLogger);
            console.get().err("Failed to build API. Message: " + e.getMessage());
            apiDef = "";
        }
    }

    /**
     * Main HTTP request handler for the aus app.
     *
     * @param exchange HTTP request exchange object.
     */
    @Override
    public void handle(final HttpServerExchange exchange) {
        // Done on every request before logging, because other apps register their own logger with
        // the same shared console.
        console.get().register(appLogger);
        console.get().dbg("Request: " + exchange.getRequestPath());

        // False only when no init has run to completion.
        if (!initCompleted) {
            // Server didn't come up properly, it will be a 500.
            String errorMessage = "App not initilized properly.";
            console.get().err(errorMessage);
            handle500(exchange, new Exception(errorMessage));
            return;
        }

        try {
            // For performance reasons we're only going to check for
            // a changed aus file if reloadOnFileChanged is true.
            if (reloadOnFileChange && !getLoadInProgress()) {
                // May run init() on this request thread, so this request is then served by the
                // reloaded app.
                checkForAppReload();
            }

            // Get request path and set default handler to '/'.
            String reqPath = exchange.getRequestPath().substring(1 + this.appName.length());
            if (reqPath.equals("")) {
                reqPath = "/";
            }
            String resource = "";

            // Order matters: /doc and /api are tested before static files, so a public file at
            // either path is never served while that endpoint is enabled.
            if (this.hostDocEndpoint && reqPath.equals("/doc")) {
                ZenvenexServer.get().getConfig().getKpiUsage().incrementTotalDocRequests();
                renderDoc(exchange);
            } else if (this.hostApiEndpoint && reqPath.equals("/api")) {
                ZenvenexServer.get().getConfig().getKpiUsage().incrementTotalApiRequests();
                renderApi(exchange);
            } else if (this.hostResources && isInPublicDirectory(reqPath) && Util.fileExists(appDirectory + "/" + publicHttpDirectory + "/" + reqPath)) {
                // 1. If public http static resources are enabled parse request path and find
                // server as a resource. It must be in a 'public' or 'resources' sub directory.
                servePublicResource(reqPath, exchange);
            } else {
                // Treat as an aus app.
                if (reqPath.trim().equals("/") || reqPath.trim().toLowerCase().equals("index")) {
                    // "/" and "index" in any letter case both call the function named index.
                    resource = "index";
                } else {
                    // Break path and get first part.
                    String[] parts = reqPath.split("/");
                    if (parts.length > 0) {
                        // reqPath starts with "/", so split yields an empty first element and
                        // parts[1] is the first segment. For example "/items/5" gives "items".
                        resource = parts[1];
                    }
                }

                if (!resource.equals("")) {    // Resource was identified so call it.
                    runHandler(resource, exchange);
                    console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
                } else {    // No resource was found so return a 404.
                    handle404(exchange);
                }
            }
        } catch(Exception e){
            // We don't want a server exception to kill the server.
            e.printStackTrace();
            appLogger.err(e.getMessage());
            handle500(exchange, e);
        }
    }

    public ZenvenexServerAppLogger getAppLogger() {
        return appLogger;
    }

    /** The engine of the last completed init, or null before one. */
    public ZenvenexServerAppEngine getCurrentEngine() {
        return eng;
    }

    public Map<String, ListenerOverride> getListenerOverrides() {
        return listenerOverrides;
    }

    public void setListenerOverrides(Map<String, ListenerOverride> listenerOverrides) {
        this.listenerOverrides = listenerOverrides;
    }

    public OpenApi getApi()
    {
        return this.api;
    }

    private void renderDoc(final HttpServerExchange exchange) throws Exception {
        // Rebuilt on every request, unlike the API text, which is cached at init.
        ZenvenexDocBuilder builder = new ZenvenexDocBuilder(eng, appName);
        StringBuilder doc = new StringBuilder();
        builder.renderDoc(doc);

        // Encoded with the platform default charset.
        exchange.getResponseSender().send(ByteBuffer.wrap(doc.toString().getBytes()));
        console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
    }

    private void renderApi(final HttpServerExchange exchange) throws IOException {
        exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/yaml");
        // The body is empty if the API build failed during init.
        exchange.getResponseSender().send(ByteBuffer.wrap(apiDef.getBytes()));
        console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
    }

    /**
     * Runs aus handler for the given resource and passes a
     * http request object as an argument.
     *
     * @param Resource The name of the function to call.
     * @param exchange The http server exchange object.
     */
    private void runHandler(String Resource, final HttpServerExchange exchange) {
        // Only a public function that is not the constructor (named like the app) and has no
        // Websocket annotation can be called over HTTP. If the name exists only as WebSocket
        // handlers the answer is 400; otherwise it is 404.
        boolean functFound = false;
        String functName = "";
        astClass cls = eng.getClasses().get(this.appName);
        if (cls.hasAnyFunctionByName(Resource)) {
            // A function with this name is present but it is only
            // reachable over Websocket — serving it over HTTP is
            // a client error.
            boolean wsSeen = false;
            for (astFunctDef funct : cls.getFunctionsByName(Resource)) {
                // Skips the constructor, which shares the app class name.
                if (funct.getName().equals(this.appName)) {
                    continue;
                }
                if (funct.getAccessType() != AccessType.aPublic) {
                    continue;
                }
                if (funct.getAnnotation("Websocket") != null) {
                    wsSeen = true;
                    continue;
                }
                functFound = true;
                functName = Resource;
                break;
            }
            // Answers 400 only when every public, non-constructor match is a WebSocket handler.
            if (!functFound && wsSeen) {
                handle400(exchange);
                return;
            }
        }

        if (functFound) {
            try {
                callHandler(cls, functName, exchange);
            } catch(Exception e) {
                e.printStackTrace();
                appLogger.err(e.getMessage());
                // A failing http_err_500 isn't called again, so the two don't call each other.
                if (!Resource.equals("http_err_500")) {
                    handle500(exchange, e);
                }
            }
        } else {
            handle404(exchange);
        }
    }

    /**
     * Checks on fs to see if app file has changed and if so calls init. Synchronized, so of two
     * requests that see the change only one reloads, and none polls a watch service that a reload
     * is replacing.
     */
    private synchronized void checkForAppReload() throws Exception {
        // poll() does not block, and at most one key is handled per request.
        WatchKey key = watchService.poll();
        if (key != null) {
            try {
                for (WatchEvent<?> event : key.pollEvents()) {
                    // Matches on the bare file name only. A modified file with a watched name in any
                    // watched subdirectory triggers the reload.
                    if (filesToCheck.contains(event.context().toString())) {
                        appLogger.info(appName + ": Contents changed on disk, reloading.");
                        // One reload covers every event, so the loop stops at the first match.
                        init();
                        break;
                    }
                }
            } finally {
                // reset() re-arms the key, also when the reload fails; without it this directory
                // reports no further events.
                key.reset();
            }
        }
    }

    /**
     * Watches only modifications. It covers the directory and every subdirectory that exists now;
     * directories created later are not watched until the next init.
     */
    private void registerWatchServiceRecursively(String dir) throws IOException {
        Path path = Paths.get(dir);
        path.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);

        // Get sub dirs.
        File fdir = new File(dir);
        for (File f : fdir.listFiles()) {
            if (f.isDirectory()) {
                registerWatchServiceRecursively(f.getPath());
            }
        }
    }

    private List<String> getFilesToCheck(String dir, List<String> fileExtensions) {
        List<String> ret = new ArrayList<>();

        File fdir = new File(dir);
        Path pdir = Paths.get(fdir.getPath());
        for (File f : fdir.listFiles()) {
            if (f.isFile()) {
                // Check file extension.
                boolean extFound = false;
                for (String ext : fileExtensions) {
                    if (f.getName().endsWith(ext)) {
                        extFound = true;
                        break;
                    }
                }
                if (extFound) {
                    // Get file name and strip leading app path.
                    Path relative = pdir.relativize(Paths.get(f.getPath()));
                    ret.add(relative.toString());
                }
            } else if (f.isDirectory()) {
                ret.addAll(getFilesToCheck(f.getPath(), fileExtensions));
            }
        }

        return ret;
    }

    /**
     * Parse aus scripts and instantiate the main app object.
     */
    private void parseAndInstantiate(ZenvenexServerAppEngine neng) throws Exception {
        // For app "shop" in directory "apps/shop" this is "apps/shop/shop.aus".
        File appFile = new File(appDirectory + "/" + appName + ".aus");

        if (!appFile.exists() || !appFile.isFile()) {
            throw new Exception(
                "Failed to initialize ZenvenexApp, app not found at '" +
                appName + "'.");
        }

        // Parse aus source.
        neng.parseFile(appDirectory + "/" + appName + ".aus");
        // The script must declare a class whose name equals the app name exactly.
        if (neng.getClasses().containsKey(appName)) {
            // App found, try to instantiate.
            instantiateApp(neng);
        } else {
            throw new Exception("Failed to initialize ZenvenexApp, 'app' class " +
                "not found in '" + appName + "'.");
        }
    }

    /**
     * The server dispatches HTTP/WebSocket requests by function name only. If a
     * script declares more than one public function with the same name the app
     * is rejected at init time.
     *
     * @param neng The (already parsed) app engine.
     */
    private void validateNoPublicOverloads(ZenvenexServerAppEngine neng) throws zenvenexException {
        astClass cls = neng.getClasses().get(this.appName);
        if (cls == null) {
            return;
        }

        // LinkedHashMap keeps declaration order, so the error lists names in the order they first
        // appear.
        Map<String, List<astFunctDef>> byName = new LinkedHashMap<>();
        for (astFunctDef def : cls.getAllFunctions()) {
            if (def.getAccessType() != AccessType.aPublic) {
                continue;
            }
            // The constructor is excluded, because it is never routed by name.
            if (def.getName().equals(this.appName)) {
                continue;
            }
            byName.computeIfAbsent(def.getName(), k -> new ArrayList<>()).add(def);
        }

        StringBuilder msg = null;
        for (Map.Entry<String, List<astFunctDef>> entry : byName.entrySet()) {
            if (entry.getValue().size() < 2) {
                continue;
            }
            if (msg == null) {
                msg = new StringBuilder();
                msg.append("App '").append(this.appName)
                    .append("' declares overloaded public functions, which the server cannot route. ")
                    .append("HTTP and WebSocket endpoints dispatch by URL path (function name) only; ")
                    .append("rename or merge the duplicates listed below before starting the app:");
            }
            msg.append("\n  - '").append(entry.getKey()).append("' declared ")
                .append(entry.getValue().size()).append(" times at:");
            for (astFunctDef d : entry.getValue()) {
                msg.append("\n      ").append(d.getFileName())
                    .append(":").append(d.getLineNum());
            }
        }

        if (msg != null) {
            // A single exception lists every duplicate with its file and line, and it makes init
            // fail.
            throw new zenvenexException(msg.toString());
        }
    }

    /**
     * Instantiates the main app object.
     *
     * @param neng App engine to get app class from.
     */
    private void instantiateApp(ZenvenexServerAppEngine neng) throws zenvenexException {
        // Get app astClass and instantiate it. If successful store object to use for calls.
        astClass cls = neng.getClassByName(this.appName);
        // The constructor runs in its own fresh environment and call stack.
        Environment tenv = new Environment(neng);
        tenv.setCallStack(new CallStack());
        ZenvenexType tci = cls.instantiate(tenv, false, new ZenvenexList());
        // A failing constructor is only logged and init goes on. this.app then keeps its earlier
        // value, which is null on a first load.
        if (!tci.isEx()) {
            this.app = (ZenvenexObject) tci;
        } else { // Log exception.
            ZenvenexException ex = (ZenvenexException) tci;
            appLogger.info(ex.toString());
        }
    }

    /**
     * Calls the aus resource function which will need an HttpReq object
     * in the call as an argument.
     *
     * @param cls The aus app astClass to call function on.
     * @param functName The name of the function to call.
     * @param exchange The Undertow exchange object to handle the call.
     * @throws Exception
     */
    private void callHandler(astClass cls, String functName, final HttpServerExchange exchange) throws Exception {
        // Each request gets its own call stack, locals and environment. Concurrent requests share
        // only the app instance.
        CallStack callStack = new CallStack();
        Environment tenv = new Environment(eng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        ZenvenexList functArgs = new ZenvenexList(false);

        // Build the http req argument.
        String basePath = "/" + this.appName + "/" + functName;
        functArgs.add(getHttpReqObj(tenv, basePath, exchange));

        // Handlers run as methods on the single instance created at init.
        tenv.setClassInstance(this.app);
        ZenvenexType ret = cls.call(tenv, false, functName, functArgs);
        // Script exceptions come back as values, not Java throws. They are logged and no response
        // is sent from here.
        if (ret.isEx()) {
            ZenvenexException ex = (ZenvenexException)ret;
            appLogger.err(ex.str());
        }
    }

    /**
     * Instantiates a new http req object and populates it with the exchange.
     *
     * @param exchange The Undertow exchange object to handle the call.
     * @throws Exception
     */
    private ZenvenexObject getHttpReqObj(Environment tenv, String BasePath, final HttpServerExchange exchange) throws Exception {
        // HttpReq comes from the aussomserver.aus include added in initEngine.
        if (!eng.getClasses().keySet().contains("HttpReq")) {
            throw new Exception("Attempting to instantiate HttpReq object but the class wasn't found.");
        }

        ZenvenexObject reqObj = (ZenvenexObject) eng.getClasses().get("HttpReq").instantiate(tenv, false, new ZenvenexList());

        // The extern object of HttpReq must be an HttpReqObj, or this cast throws.
        HttpReqObj hro = (HttpReqObj)reqObj.getExternObject();
        hro.setHttpServerExchangeObject(BasePath, exchange);

        return reqObj;
    }

    /**
     * Wraps the given backing connection in a newly instantiated
     * WsConn ZenvenexObject for use as a function argument.
     *
     * @param backing The backing connection.
     * @return The zenvenex-side wsconn object.
     * @throws Exception
     */
    public ZenvenexObject buildWsConn(WsConnObj backing) throws Exception {
        // eng stays null until init has completed its steps at least once.
        if (eng == null) {
            throw new Exception("App engine not initialized for '" + appName + "'.");
        }

        if (!eng.getClasses().keySet().contains("WsConn")) {
            throw new Exception("WsConn class not registered in engine for app '" + appName + "'.");
        }

        ZenvenexType obj = eng.instantiateObject("WsConn");
        if (obj.isEx()) {
            throw new Exception("Failed to instantiate WsConn: " + obj);
        }

        ZenvenexObject wsConn = (ZenvenexObject) obj;
        // Attaches the backing connection as the extern object, so the script's WsConn methods act
        // on it.
        wsConn.setExternObject(backing);

        return wsConn;
    }

    /**
     * Dispatches an accepted websocket connection to the named handler in the
     * running app. The websocket equivalent of runHandler/callHandler.
     *
     * @param functName The name of the function configured via wsAdd().
     * @param wsConn The zenvenex-side wsconn object.
     * @return True if the function was found and called, false otherwise.
     * @throws Exception
     */
    public boolean handleWebSocket(String functName, ZenvenexObject wsConn) throws Exception {
        // Also refuses before the first init completes.
        if (eng == null || !initCompleted) {
            return false;
        }

        astClass cls = eng.getClasses().get(this.appName);
        if (cls == null || !cls.hasAnyFunctionByName(functName)) {
            return false;
        }

        // Only a function explicitly annotated with 'Websocket', and that is
        // public, is treated as a ws handler.
        boolean reachable = false;
        // Only a public, non-constructor function with the Websocket annotation qualifies. A plain
        // HTTP function with the same name makes this return false. This is the inverse of the
        // rule in runHandler.
        for (astFunctDef funct : cls.getFunctionsByName(functName)) {
            if (!funct.getName().equals(this.appName)) {
                if (funct.getAccessType() == AccessType.aPublic && funct.getAnnotation("Websocket") != null) {
                    reachable = true;
                    break;
                }
            }
        }

        if (!reachable) {
            return false;
        }

        CallStack callStack = new CallStack();
        Environment tenv = new Environment(eng);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, callStack);

        tenv.setClassInstance(this.app);

        ZenvenexList functArgs = new ZenvenexList(false);
        functArgs.add(wsConn);

        ZenvenexType ret = cls.call(tenv, false, functName, functArgs);
        if (ret.isEx()) {
            ZenvenexException ex = (ZenvenexException)ret;
            appLogger.err(ex.str());
        }

        // True even when the script returned an exception, which is only logged.
        return true;
    }

    /**
     * Reads file from disk and renders a response to the client.
     *
     * @param reqPath The request path of the static resource within the app.
     * @param exchange The Undertow exchange object to handle the call.
     * @throws IOException
     */
    private void servePublicResource(final String reqPath, final HttpServerExchange exchange) throws IOException {
        File f = new File(appDirectory + "/" + publicHttpDirectory + "/" + reqPath);

        // The containment check is repeated here because this method reads whatever path it is
        // given. A path resolving outside the public directory gets a 404.
        if (isInPublicDirectory(reqPath) && f.exists()) {
            // Read into buffer.
            ByteBuffer data = readFile(appDirectory + "/" + publicHttpDirectory + "/" + reqPath);
            // flip() sets the limit to the bytes read and the position to 0, so remaining() is the
            // content length and send() writes from the start.
            data.flip();

            // Set content size and put on response.
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, ContentTypeMapper.get().map(reqPath));
            exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, data.remaining());

            // Add Cache-Control if a cache config is present, with the max-age
            // looked up for the request path.
            PublicResourceCacheConfig cacheCfg = ZenvenexServer.get().getConfig().getCache();
            if (cacheCfg != null) {
                // A max age of 3600 gives "public, max-age=3600".
                long maxAge = cacheCfg.maxAgeFor(reqPath);
                exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "public, max-age=" + maxAge);
            }

            exchange.getResponseSender().send(data);
            console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
        } else {
            handle404(exchange);
        }
    }

    /**
     * Checks that the request path resolves to a location within the public directory.
     *
     * @param reqPath The request path of the static resource within the app.
     * @return True if the resolved path is within the public directory.
     */
    private boolean isInPublicDirectory(final String reqPath) {
        try {
            String baseDir = appDirectory + "/" + publicHttpDirectory;
            // Both paths are made absolute and normalized, so ".." is resolved before the
            // comparison. Under "apps/shop/public", the request "css/../../secret" resolves to
            // "apps/shop/secret" and is rejected. Path.startsWith compares whole name elements, so
            // "public2" does not match "public".
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = Paths.get(baseDir + "/" + reqPath).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Reads the given file from disk and returns a buffer of data.
     *
     * @param fileName The name of the file to open including directory.
     * @return ByteBuffer with full contents of file.
     * @throws IOException
     */
    private ByteBuffer readFile(String fileName) throws IOException {
        // Loads the whole file into one heap buffer whose size is the channel size cast to int.
        RandomAccessFile raf = new RandomAccessFile(fileName, "r");
        FileChannel chan = raf.getChannel();
        long fileSize = chan.size();
        ByteBuffer buffer = ByteBuffer.allocate((int)fileSize);
        chan.read(buffer);
        chan.close();
        raf.close();

        return buffer;
    }

    /**
     * Whether the app instance has a function of this name that runHandler can call over HTTP:
     * public and without the Websocket annotation. Else runHandler would answer with the same
     * error handler again.
     *
     * @param functName The name of the error handler.
     * @return False also when the app has no instance, as after a failed constructor.
     */
    private boolean hasHttpHandler(String functName) {
        if (this.app == null) {
            return false;
        }
        for (astFunctDef funct : this.app.getClassDef().getFunctionsByName(functName)) {
            if (funct.getAccessType() == AccessType.aPublic && funct.getAnnotation("Websocket") == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called whenever a 404, can't be found, response will be rendered. This function
     * calls a function called 'http_err_404' inside of the main aus app to be used for
     * custom not found responses. If this function isn't found a generic
     * 404 will be returned.
     *
     * @param exchange HttpServerExchange for the response.
     */
    private void handle404(final HttpServerExchange exchange) {
        // The custom page goes through runHandler, so it is only used when http_err_404 is public
        // and has no Websocket annotation.
        console.get().info("[404] NOT_FOUND '" + exchange.getRequestPath() + "' ");

        // This exception handler has to be handled native because if the
        // requested resource wasn't found in the aus app import then we'd
        // ge a not found error.
        if (hasHttpHandler("http_err_404")) {
            runHandler("http_err_404", exchange);
        } else {
            exchange.setResponseCode(StatusCodes.NOT_FOUND);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>404 - Not Found</TITLE></HEAD><BODY><H1>404 - Not Found</H1></BODY></HTML>");
        }
    }

    /**
     * Called whenever the client sends a request to a resource that exists but is not
     * reachable over http (e.g. a function that is only handled via WebSocket). This
     * function calls 'http_err_400' inside of the main aus app to be used for custom
     * responses. If this function isn't found a generic 400 will be returned.
     *
     * @param exchange HttpServerExchange for the response.
     */
    private void handle400(final HttpServerExchange exchange) {
        console.get().info("[400] BAD_REQUEST '" + exchange.getRequestPath() + "' ");

        // Same rule as for 404: http_err_400 is called through runHandler.
        if (hasHttpHandler("http_err_400")) {
            runHandler("http_err_400", exchange);
        } else {
            exchange.setResponseCode(StatusCodes.BAD_REQUEST);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>400 - Bad Request</TITLE></HEAD><BODY><H1>400 - Bad Request</H1></BODY></HTML>");
        }
    }

    /**
     * Called whenever an exception is thrown during server execution. This function
     * calls a function called 'http_err_500' inside of the main aus app to be used for
     * custom 500 responses. If this function isn't found a generic 500 will be returned.
     *
     * @param exchange HttpServerExchange for the response.
     */
    private void handle500(final HttpServerExchange exchange, Exception e) {
        // At least write the exception to console.
        ZenvenexServer.get().getConfig().getKpiUsage().incrementTotalUnhandledExceptions();
        console.get().err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + e.getMessage());

        // this.app may be null here, since a 500 is also sent when init never completed.
        if (hasHttpHandler("http_err_500")) {
            runHandler("http_err_500", exchange);
        } else {
            exchange.setResponseCode(StatusCodes.INTERNAL_SERVER_ERROR);
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
            exchange.getResponseSender().send("<HTML><HEAD><TITLE>500 - Internal Server Error</TITLE></HEAD><BODY><H1>500 - Internal Server Error</H1></BODY></HTML>");
        }
    }

}
