package com.jalsalix.aussomserver;

import com.zenvenex.CallStack;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.AccessType;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.astFunctDef;
import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;
import com.jalsalix.aussomserver.config.AdminServerClient;
import com.jalsalix.aussomserver.config.AdminServerConfig;
import com.jalsalix.aussomserver.connectors.HttpReqObj;
import com.jalsalix.aussomserver.openapi.ZenvenexApiBuilder;
import com.jalsalix.aussomserver.openapi.OpenApi;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.AttachmentKey;
import io.undertow.util.Headers;
import io.undertow.util.StatusCodes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Compiles and serves the Admin API.
 */
public class AdminServer implements HttpHandler {
	/**
	 * Stays false when the admin server is disabled or initialization throws, and handleRequest
	 * then answers every request with 500.
	 */
	private boolean initCompleted = false;
	protected ZenvenexServer zenvenexServer;
	public static String adminLogName = "zenvenex-server.admin";
	public static String[] editableFileExtensions = new String[] {"aus", "txt", "html", "css", "js"};

	/**
	 * Permission required by an API key to call an admin endpoint.
	 */
	public static final String PERM_ALL = "all";
	public static final String PERM_LIST = "list";
	public static final String PERM_RELOAD = "reload";
	public static final String PERM_WEBHOOK = "webhook";

	/**
	 * Request-attachment key carrying the authenticated client (set after authentication).
	 */
	public static final AttachmentKey<AdminServerClient> CLIENT_KEY = AttachmentKey.create(AdminServerClient.class);
	private ZenvenexServerAppLogger zenvenexServerLogger;

	// Members
	private Engine eng = null;
	private ZenvenexObject app = null;
	private OpenApi api = null;
	private String apiDef = "";
	private String appName = "Admin";

	/**
	 * Constructor. Loads the app into a new Engine instance and sets up the API
	 * definition.
	 * @param zenvenexServer Reference to zenvenex server.
	 */
	public AdminServer(ZenvenexServer zenvenexServer) {
		initCompleted = false;
		this.zenvenexServer = zenvenexServer;

		if (this.zenvenexServer.getConfig().getAdminServerConfig().isEnabled()) {
			// This logger is replaced by the one initEngine creates, which is built without the
			// "info" level argument.
			zenvenexServerLogger = new ZenvenexServerAppLogger(ZenvenexServer.get().getConfig().getLogDir(),
					AdminServer.adminLogName, "info");

			registerZenvenexServerLogger();

			try {
				// Init engine, return error if failed.
				initEngine();

				initCompleted = true;
			} catch (Exception e) {
				// Wrapped because a constructor can't declare the checked exception, so a failed
				// engine setup aborts construction.
				throw new RuntimeException(e);
			}

			console.get().info("Loaded admin application.");
		}
	}

	/**
	 * Registers the apps logger to the system zenvenex server logger.
	 */
	public void registerZenvenexServerLogger() {
		console.get().register(zenvenexServerLogger);
	}

	/**
	 * Initializes the language engine with the admin app.
	 * 
	 * @throws Exception IO error or null pointer.
	 */
	protected void initEngine() throws Exception {
		// Setup logger
		this.zenvenexServerLogger = new ZenvenexServerAppLogger(ZenvenexServer.get().getConfig().getLogDir(),
				AdminServer.adminLogName);
		console.get().register(this.zenvenexServerLogger);

		// Setup engine
		this.zenvenexServerLogger.warn("init(): Initialization starting for app: Admin App");
		this.eng = new Engine(new AdminServerSecurityManager());
		// Added before instantiateApp parses the admin sources.
		this.eng.addInclude("aussomserver.aus");
		instantiateApp();

		// Init API
		initApi(this.eng);
	}

	/**
	 * Starts the undertow app server that will handle incoming requests.
	 */
	public void startServer() {
		AdminServerConfig acfg = this.zenvenexServer.getConfig().getAdminServerConfig();
		if (acfg.isEnabled()) {
			console.get().info("Starting Admin app server on '" + acfg.getHost() + ":" + acfg.getPort() + "'.");
			// BlockingHandler dispatches off the IO thread, so the admin functions may do blocking
			// work while handling a request.
			Undertow.builder()
				.addHttpListener(acfg.getPort(), acfg.getHost())
				.setServerOption(UndertowOptions.RECORD_REQUEST_START_TIME, true)
				.setHandler(new BlockingHandler(this))
				.build()
				.start();
		} else {
			console.get().info("Admin server not enabled in the config, not starting.");
		}
	}

	/**
	 * Instantiates the app.
	 * 
	 * @throws Exception If error occurs instantiating.
	 */
	private void instantiateApp() throws Exception {
		// Parse then load app
		this.eng.parseString("adminapi.aus",
				com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/config/adminapi.aus"));
		this.eng.parseString("admininterface.aus",
				com.zenvenex.Util.loadResource("/com/jalsalix/aussomserver/config/admininterface.aus"));

		// Instantiate
		astClass cls = this.eng.getClassByName(this.appName);
		Environment tenv = new Environment(this.eng);
		tenv.setCallStack(new CallStack());
		ZenvenexType tci = cls.instantiate(tenv, false, new ZenvenexList());
		// An exception result is logged and thrown, so the init fails as it does on a parse error.
		if (!tci.isEx()) {
			this.app = (ZenvenexObject) tci;
		} else {
			ZenvenexException ex = (ZenvenexException)tci;
			this.zenvenexServerLogger.err(ex.toString());
			throw new Exception(ex.str());
		}
	}

	/**
	 * Builds the api def for the app from the given engine and stores it.
	 */
	protected void initApi(Engine ceng) {
		try {
			ZenvenexApiBuilder builder = new ZenvenexApiBuilder(ceng, this.appName);
			StringBuilder api = new StringBuilder();
			this.api = builder.renderApi(api);
			this.apiDef = api.toString();
		} catch (Exception e) {
			// On failure apiDef is empty, so the /api endpoint sends an empty body.
			console.get().register(this.zenvenexServerLogger);
			console.get().err("Failed to build API. Message: " + e.getMessage());
			this.apiDef = "";
		}
	}

	/**
	 * Main handler for requests. Check init errors here as well.
	 */
	@Override
	public void handleRequest(HttpServerExchange exchange) throws Exception {
		console.get().register(this.zenvenexServerLogger);

		// Debug logging
		console.get().dbg("Request: " + exchange.getRequestPath());

		if (!this.initCompleted) {
			String errorMessage = "App not initilized properly.";
			console.get().err(errorMessage);
			this.handle500(exchange, new Exception(errorMessage));
			return;
		}

		try {
			// Strips the "/Admin" prefix: "/Admin/status" becomes "/status", and "/Admin" becomes
			// "" and then "/". A path shorter than the prefix throws here and is answered by the
			// 500 handler below.
			String reqPath = exchange.getRequestPath().substring(1 + this.appName.length());
			if (reqPath.equals("")) {
				reqPath = "/";
			}

			if (reqPath.equals("/api")) {
				// Increment api usage kpi
				ZenvenexServer.get().getConfig().getKpiUsage().incrementTotalApiRequests();

				// Render the api
				this.renderApi(exchange);
				return;
			} else {
				String resource;
				if (reqPath.trim().equals("/") || reqPath.trim().toLowerCase().equals("index")) {
					resource = "index";
				} else {
					resource = "";
					// "/status/x" splits to ["", "status", "x"], so parts[1] is the first path
					// segment. "//" splits to an empty array and leaves resource empty.
					String[] parts = reqPath.split("/");
					if (parts.length > 1) {
						resource = parts[1];
					}
				}

				// The health endpoint is served without authentication.
				if (resource.equals("health")) {
					this.runHandler(resource, exchange);
					return;
				}

				// Authenticate the X-API-KEY header against the configured clients.
				if (!this.authenticate(exchange)) {
					return; // 401/403 already written
				}

				if (resource.equals("")) {
					this.handle404(exchange);
					return;
				}

				// Authorize by the client's permissions before dispatching.
				AdminServerClient client = exchange.getAttachment(CLIENT_KEY);
				String method = exchange.getRequestMethod().toString();
				String required = AdminServer.requiredPermission(resource, method);
				if (!AdminServer.hasPermission(client, required)) {
					this.handle403(exchange, "Client '" + client.getName() + "' lacks '" + required + "' permission.");
					return;
				}

				this.runHandler(resource, exchange);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.zenvenexServerLogger.err(e.getMessage());
			this.handle500(exchange, e);
		}
	}

	/**
	 * Authenticates the X-API-KEY header against the configured admin clients and
	 * enforces any source-IP allow-list. On success the client is attached to the
	 * request for later per-permission authorization; otherwise a 401/403 is
	 * written and false is returned.
	 * @param exchange Http server exchange.
	 * @return True if the request may continue.
	 */
	private boolean authenticate(HttpServerExchange exchange) {
		String key = "";
		// A missing header leaves key empty, which is answered with 401.
		if (exchange.getRequestHeaders().contains("X-API-KEY")) {
			key = exchange.getRequestHeaders().getFirst("X-API-KEY");
		}
		if (key == null || key.isEmpty()) {
			this.handle401(exchange, "Missing X-API-KEY header.");
			return false;
		}
		AdminServerConfig acfg = this.zenvenexServer.getConfig().getAdminServerConfig();
		AdminServerClient client = acfg.findClientByApiKey(key);
		if (client == null) {
			this.handle401(exchange, "Unknown X-API-KEY.");
			return false;
		}
		if (!AdminServer.sourceIpAllowed(client, exchange)) {
			this.handle403(exchange, "Source IP not allowed for client '" + client.getName() + "'.");
			return false;
		}
		// Read back in handleRequest for the permission check.
		exchange.putAttachment(CLIENT_KEY, client);
		return true;
	}

	/**
	 * Checks the client's allowed-IP list. An empty/blank list allows any source.
	 * @param client Admin client.
	 * @param exchange Http server exchange.
	 * @return True if the source IP is allowed.
	 */
	private static boolean sourceIpAllowed(AdminServerClient client, HttpServerExchange exchange) {
		String allowed = client.getAllowedIps();
		if (allowed == null || allowed.trim().isEmpty()) {
			return true;
		}
		String src = exchange.getSourceAddress().getAddress().getHostAddress();
		for (String entry : allowed.split(",")) {
			if (entry.trim().equals(src)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps an admin endpoint (and method) to the permission it requires.
	 * @param resource Requested resource.
	 * @param method Http method.
	 * @return Required permission.
	 */
	private static String requiredPermission(String resource, String method) {
		// Only POST on application needs reload. Other methods on application, and every resource
		// except webhook, need list.
		if (resource.equals("application") && method.equalsIgnoreCase("POST")) {
			return AdminServer.PERM_RELOAD;
		}
		if (resource.equals("webhook")) {
			return AdminServer.PERM_WEBHOOK;
		}
		return AdminServer.PERM_LIST;
	}

	/**
	 * Whether the client's permissions grant the required permission. "all" grants
	 * everything.
	 * @param client Admin client (may be null for an unknown caller).
	 * @param required Required permission.
	 * @return True if allowed.
	 */
	private static boolean hasPermission(AdminServerClient client, String required) {
		if (client == null) {
			return false;
		}
		String granted = client.getPermissions();
		if (granted == null) {
			return false;
		}
		// Permissions are one value compared as a whole string: "all" grants everything, otherwise
		// it must equal the required permission exactly.
		if (granted.equals(AdminServer.PERM_ALL)) {
			return true;
		}
		return granted.equals(required);
	}

	/**
	 * Runs the specified app function if it exists in this app.
	 * 
	 * @param Resource The function to run.
	 * @param exchange Http server exchange.
	 */
	private void runHandler(String Resource, HttpServerExchange exchange) {
		boolean functFound = false;
		String functName = "";
		astClass cls = this.eng.getClasses().get(this.appName);
		if (cls.hasAnyFunctionByName(Resource)) {
			// Verify public
			boolean reachable = false;
			for (astFunctDef funct : cls.getFunctionsByName(Resource)) {
				// Excludes the constructor (the function named like the class) and non-public
				// functions, so neither can be invoked by path.
				if (!funct.getName().equals(this.appName) && funct.getAccessType() == AccessType.aPublic) {
					reachable = true;
					break;
				}
			}
			if (reachable) {
				functFound = true;
				functName = Resource;
			}
		}

		if (functFound) {
			// Call the app function and display the result
			try {
				this.callHandler(cls, functName, exchange);
				console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
			} catch (Exception e) {
				e.printStackTrace();
				this.zenvenexServerLogger.err(e.getMessage());
				this.handle500(exchange, e);
			}
		} else {
			this.handle404(exchange);
		}
	}

	/**
	 * Runs the function and returns the result of it in the response stream.
	 * 
	 * @param cls       Class to call.
	 * @param functName Function name to call.
	 * @param exchange  Http server exchange object.
	 * @throws Exception If error occurs.
	 */
	private void callHandler(astClass cls, String functName, HttpServerExchange exchange) throws Exception {
		// Get call stack, create environment and members to pass along with needed
		// args.
		CallStack callStack = new CallStack();
		Environment tenv = new Environment(this.eng);
		Members locals = new Members();
		// Fresh locals and call stack with no parent environment, so nothing carries over between
		// requests.
		tenv.setEnvironment(null, locals, callStack);

		// Set args
		ZenvenexList functArgs = new ZenvenexList(false);
		// For example "/Admin/status"; passed to the request object as its base path.
		String basePath = "/" + this.appName + "/" + functName;
		functArgs.add(this.getHttpReqObj(tenv, basePath, exchange));

		// Set Application class instance
		tenv.setClassInstance(this.app);

		// Run the function and collect the result.
		// Only an exception result is acted on: it is thrown, so runHandler logs it and answers 500.
		// The return value isn't written to the response here.
		ZenvenexType ret = cls.call(tenv, false, functName, functArgs);
		if (ret.isEx()) {
			ZenvenexException ex = (ZenvenexException) ret;
			throw new Exception(ex.str());
		}
	}

	/**
	 * Instantiates and returns the zenvenex request object.
	 * 
	 * @param tenv     Current environment.
	 * @param BasePath Base path of the request.
	 * @param exchange Http server exchange object.
	 * @return Zenvenex HttpReq object with underlying http server exchange.
	 * @throws Exception If error occurs.
	 */
	private ZenvenexObject getHttpReqObj(Environment tenv, String BasePath, HttpServerExchange exchange) throws Exception {
		// Verify class exists
		if (this.eng.getClasses().keySet().contains("HttpReq")) {
			// Instantiate request shell
			ZenvenexObject reqObj = (ZenvenexObject) this.eng.getClasses().get("HttpReq").instantiate(tenv, false, new ZenvenexList());
			// Relies on the HttpReq instance carrying an HttpReqObj as its extern object.
			HttpReqObj hro = (HttpReqObj) reqObj.getExternObject();
			hro.setHttpServerExchangeObject(BasePath, exchange);
			return reqObj;
		} else {
			throw new Exception("Attempting to instantiate HttpReq object but the class wasn't found.");
		}
	}

	/**
	 * Renders the API definition.
	 * 
	 * @param exchange Http server exchange object.
	 */
	private void renderApi(HttpServerExchange exchange) throws IOException {
		exchange.getResponseHeaders().add(Headers.CONTENT_TYPE, "text/yaml");
		exchange.getResponseSender().send(ByteBuffer.wrap(this.apiDef.getBytes()));
		console.get().info("[200] OK '" + exchange.getRequestPath() + "'");
	}

	/**
	 * Writes a JSON error body {"error":{"code":...,"message":"..."}} with the
	 * given status. Set before any body is sent, so the status still applies.
	 */
	private void writeJsonError(HttpServerExchange exchange, int status, String message) {
		// Status and content type are set before the body is sent, so they still apply.
		exchange.setStatusCode(status);
		exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
		// Backslashes are escaped before quotes so the backslashes added for quotes aren't
		// doubled: a"b becomes a\"b. A null message becomes an empty string.
		String safe = message == null ? "" : message.replace("\\", "\\\\").replace("\"", "\\\"");
		String body = "{\"error\":{\"code\":" + status + ",\"message\":\"" + safe + "\"}}";
		exchange.getResponseSender().send(ByteBuffer.wrap(body.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Handler for errors. The default 401 handler.
	 * 
	 * @param exchange Http server exchange object.
	 * @param message Error message.
	 */
	private void handle401(HttpServerExchange exchange, String message) {
		console.get().info("[401] UNAUTHORIZED '" + exchange.getRequestPath() + "': " + message);
		this.writeJsonError(exchange, StatusCodes.UNAUTHORIZED, message);
	}

	/**
	 * Handler for errors. The default 403 handler.
	 * 
	 * @param exchange Http server exchange object.
	 * @param message Error message.
	 */
	private void handle403(HttpServerExchange exchange, String message) {
		console.get().info("[403] FORBIDDEN '" + exchange.getRequestPath() + "': " + message);
		this.writeJsonError(exchange, StatusCodes.FORBIDDEN, message);
	}

	/**
	 * Handler for errors. The default 404 handler.
	 * 
	 * @param exchange Http server exchange object.
	 */
	private void handle404(HttpServerExchange exchange) {
		console.get().info("[404] NOT_FOUND '" + exchange.getRequestPath() + "'");
		this.writeJsonError(exchange, StatusCodes.NOT_FOUND, "Resource not found.");
	}

	/**
	 * Handler for errors. The default 500 handler.
	 * 
	 * @param exchange Http server exchange object.
	 * @param e        Error exception
	 */
	private void handle500(HttpServerExchange exchange, Exception e) {
		// Increment unhandled exception counter
		ZenvenexServer.get().getConfig().getKpiUsage().incrementTotalUnhandledExceptions();

		// Falls back to toString when the exception has no message, and to a fixed text when there
		// is no exception.
		String msg = e == null ? "Internal server error."
				: e.getMessage() == null ? e.toString() : e.getMessage();
		console.get().err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + msg);
		this.writeJsonError(exchange, StatusCodes.INTERNAL_SERVER_ERROR, msg);
	}
}
