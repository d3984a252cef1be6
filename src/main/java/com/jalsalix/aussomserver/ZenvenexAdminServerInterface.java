/*
 * Backs admin scripts with Java methods that each take the script Environment and a positional
 * argument list and return a script value: either a typed object built through the engine
 * (application listings, reload results, server info, health, webhook receipts) or a plain {error:
 * {code, message}} map carrying an HTTP status code. Every read goes through the ZenvenexServer
 * singleton's Config, so results reflect the configuration at call time. Missing or wrongly typed
 * arguments become empty strings or empty maps, which validation then rejects instead of throwing.
 * The webhook path checks the configured script, packs request details into environment variables
 * and hands the body to a background thread, returning before the script finishes.
 */
package com.jalsalix.aussomserver;

import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.aussomserver.config.AdminServerConfig;
import com.jalsalix.aussomserver.config.AppConfig;
import com.jalsalix.aussomserver.config.Config;
import com.jalsalix.aussomserver.config.UsageRecord;

import io.undertow.util.StatusCodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Java bridge exposing ZenvenexServer server-info and app-management actions
 * to admin.aus scripts.
 */
public class ZenvenexAdminServerInterface {

    // -----------------------------------------------------------------------
    // List all configured apps.
    // -----------------------------------------------------------------------
    public ZenvenexType listAppplications(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // An empty application map yields an empty list, not an error; element order follows the
        // map's key iteration order.
        ZenvenexList ret = new ZenvenexList();
        AppConfig ac = ZenvenexServer.get().getConfig().getAppConfig();
        for (String appName : ac.getApplications().keySet()) {
            // Each name comes from the same map's key set, so the lookup finds an entry for every
            // key unless the map changes during the loop.
            ZenvenexServerAppBase app = ac.getApplications().get(appName);
            ret.add(appToAdminObject(env, app));
        }
        return ret;
    }

    // -----------------------------------------------------------------------
    // Get a single app by name.
    // Args: (ZenvenexString appName)
    // -----------------------------------------------------------------------
    public ZenvenexType getApplication(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // A missing or non-string first argument becomes "", which the blank check below turns
        // into a 400.
        String appName = (args.size() > 0 && args.get(0) instanceof ZenvenexString)
                ? ((ZenvenexString) args.get(0)).getValue() : "";
        // Whitespace-only names are rejected, but the lookup uses the untrimmed value, so " app"
        // would not match an application keyed "app" and would yield 404.
        if (appName == null || appName.trim().isEmpty()) {
            return errorMap(StatusCodes.BAD_REQUEST, "Missing 'appName' query parameter.");
        }
        AppConfig ac = ZenvenexServer.get().getConfig().getAppConfig();
        ZenvenexServerAppBase app = ac.getApplications().get(appName);
        if (app == null) {
            return errorMap(StatusCodes.NOT_FOUND, "Application '" + appName + "' not found.");
        }
        return appToAdminObject(env, app);
    }

    // -----------------------------------------------------------------------
    // Perform an action on a single app.
    // Args: (ZenvenexString appName, ZenvenexString action)
    //   action: "reload" - re-runs init() on the ZenvenexServerApp without
    //   restarting the JVM.
    // -----------------------------------------------------------------------
    public ZenvenexType applicationAction(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // Both arguments are read before any validation, so a call missing both reports the
        // missing appName first.
        String appName = (args.size() > 0 && args.get(0) instanceof ZenvenexString)
                ? ((ZenvenexString) args.get(0)).getValue() : "";
        String action = (args.size() > 1 && args.get(1) instanceof ZenvenexString)
                ? ((ZenvenexString) args.get(1)).getValue() : "";
        if (appName == null || appName.trim().isEmpty()) {
            return errorMap(StatusCodes.BAD_REQUEST, "Missing 'appName' in request body.");
        }
        if (action == null || action.trim().isEmpty()) {
            return errorMap(StatusCodes.BAD_REQUEST, "Missing 'action' in request body.");
        }

        // The comparison is exact and case-sensitive: "Reload" or "reload " falls into this 400
        // branch.
        if (!action.equals("reload")) {
            return errorMap(StatusCodes.BAD_REQUEST, "Unknown action '" + action + "'. Supported: reload.");
        }

        // The action is validated before the lookup, so an unknown action on a nonexistent app
        // reports 400 rather than 404.
        AppConfig ac = ZenvenexServer.get().getConfig().getAppConfig();
        ZenvenexServerAppBase app = ac.getApplications().get(appName);
        if (app == null) {
            return errorMap(StatusCodes.NOT_FOUND, "Application '" + appName + "' not found.");
        }
        // Apps that are some other subtype of ZenvenexServerAppBase are refused even though init()
        // is declared on the base type.
        if (!(app instanceof ZenvenexServerApp)) {
            return errorMap(StatusCodes.BAD_REQUEST, "Application '" + appName + "' does not support reload.");
        }

        // init() runs on the calling thread, so the admin request waits for the whole reload
        // before it gets a response.
        try {
            app.init();
        } catch (Exception e) {
            // Some exceptions carry a null message; toString() then supplies at least the
            // exception class name so the error text is never "Reload failed: null".
            return errorMap(StatusCodes.INTERNAL_SERVER_ERROR, "Reload failed: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
        }

        // The success result echoes the inputs, so a caller can match it to the request it sent.
        ZenvenexObject result = newObject(env, "AdminActionResult");
        result.getMembers().getMap().put("appName", new ZenvenexString(appName));
        result.getMembers().getMap().put("action", new ZenvenexString(action));
        result.getMembers().getMap().put("ok", new ZenvenexBool(true));
        return result;
    }

    // -----------------------------------------------------------------------
    // Get server info.
    // (no args)
    // Returns an AdminServerInfo object with a nested AdminKpi object.
    // -----------------------------------------------------------------------
    public ZenvenexType getServerInfo(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        Config cfg = ZenvenexServer.get().getConfig();
        // The counters come from a single snapshot, so the totals below are read from one record
        // rather than from live counters that could move between reads.
        UsageRecord rec = cfg.getKpiUsage().getUsageSnapshot();

        // The KPI object is built first because it is stored as the "kpi" member of the server
        // info object.
        ZenvenexObject kpi = newObject(env, "AdminKpi");
        kpi.getMembers().getMap().put("startTime", new ZenvenexString(nullSafe(rec.getStartTime())));
        kpi.getMembers().getMap().put("endTime", new ZenvenexString(nullSafe(rec.getEndTime())));
        kpi.getMembers().getMap().put("totalRequests", new ZenvenexInt(rec.getTotalRequests()));
        kpi.getMembers().getMap().put("totalUnhandledExceptions",
                new ZenvenexInt(rec.getTotalUnhandledExceptions()));
        kpi.getMembers().getMap().put("totalDocRequests", new ZenvenexInt(rec.getTotalDocRequests()));
        kpi.getMembers().getMap().put("totalApiRequests", new ZenvenexInt(rec.getTotalApiRequests()));

        // Every string field passes through nullSafe, so an unset config value shows up to scripts
        // as "" rather than null.
        ZenvenexObject info = newObject(env, "AdminServerInfo");
        info.getMembers().getMap().put("name", new ZenvenexString(nullSafe(cfg.getName())));
        info.getMembers().getMap().put("host", new ZenvenexString(nullSafe(cfg.getHost())));
        info.getMembers().getMap().put("port", new ZenvenexInt(cfg.getPort()));
        info.getMembers().getMap().put("environment", new ZenvenexString(nullSafe(cfg.getEnvironment())));
        info.getMembers().getMap().put("appDir", new ZenvenexString(nullSafe(cfg.getAppDir())));
        info.getMembers().getMap().put("logDir", new ZenvenexString(nullSafe(cfg.getLogDir())));
        info.getMembers().getMap().put("logLevel", new ZenvenexString(nullSafe(cfg.getLogLevel())));
        info.getMembers().getMap().put("kpi", kpi);
        return info;
    }

    // -----------------------------------------------------------------------
    // Get server health (uptime + version).
    // (no args)
    // Returns AdminHealth object.
    // -----------------------------------------------------------------------
    private static final SimpleDateFormat HEALTH_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static {
        // Pinning UTC makes startTime independent of the host's default time zone.
        HEALTH_SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reports ok=true whenever this method runs at all; nothing here probes applications or
     * dependencies.
     */
    public ZenvenexType getHealth(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // The start time is milliseconds since the epoch and the uptime is elapsed milliseconds,
        // both from the running JVM, not from when the server component started.
        long jvmStart = ManagementFactory.getRuntimeMXBean().getStartTime();
        long uptime = ManagementFactory.getRuntimeMXBean().getUptime();

        ZenvenexObject obj = newObject(env, "AdminHealth");
        obj.getMembers().getMap().put("ok", new ZenvenexBool(true));
        obj.getMembers().getMap().put("version", new ZenvenexString(nullSafe(ZenvenexServer.version)));
        // SimpleDateFormat keeps mutable state and is not thread-safe, and this instance is shared
        // static across all callers, so formatting is serialized on it.
        synchronized (HEALTH_SDF) {
            obj.getMembers().getMap().put("startTime", new ZenvenexString(HEALTH_SDF.format(new Date(jvmStart))));
        }
        obj.getMembers().getMap().put("uptimeMs", new ZenvenexInt(uptime));
        return obj;
    }

    // -----------------------------------------------------------------------
    // GitHub-style webhook intake.
    // Args (in order):
    //   0: ZenvenexString (ignored)
    //   1: ZenvenexMap headers (lowercase keys)
    //   2: ZenvenexMap queryParams
    //   3: ZenvenexString rawBody (piped to the script's stdin)
    //   4: ZenvenexString sourceIp
    //
    // Configured script path comes from the admin server config's webhookScript.
    // -----------------------------------------------------------------------
    public ZenvenexType webhook(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // stringArg does not throw for a missing index, so a short argument list still reaches the
        // configuration check.
        stringArg(args, 0);
        ZenvenexMap headers = mapArg(args, 1);
        ZenvenexMap queryParams = mapArg(args, 2);
        // The body remains "" when argument 3 is absent or not a string, so the script then
        // receives empty stdin and a byte count of 0.
        String body = stringArg(args, 3);
        String sourceIp = stringArg(args, 4);

        AdminServerConfig acfg = ZenvenexServer.get().getConfig().getAdminServerConfig();
        String scriptPath = acfg.getWebhookScript();
        // A blank path means the webhook is switched off and the caller gets 503; a path that is
        // set but points to no regular file gets 500 instead.
        if (scriptPath == null || scriptPath.trim().isEmpty()) {
            return errorMap(StatusCodes.SERVICE_UNAVAILABLE, "Webhook is not configured. Set admin.server.webhookScript in config.yaml.");
        }
        // The path is made absolute against the JVM's working directory, so a relative setting
        // resolves differently if the server is started from another directory.
        File scriptFile = new File(scriptPath).getAbsoluteFile();
        if (!scriptFile.exists() || !scriptFile.isFile()) {
            return errorMap(StatusCodes.INTERNAL_SERVER_ERROR, "Webhook script not found: '" + scriptFile.getPath() + "'.");
        }

        // The id is resolved once and reused as the env var, the log tag, the thread name and the
        // response field, so all four correlate.
        String deliveryId = resolveDeliveryId(headers);
        String contentType = headerValue(headers, "content-type");
        // This counts UTF-8 bytes, not characters: "héllo" gives 6, since é takes two bytes.
        int bodyBytes = (body == null) ? 0 : body.getBytes(StandardCharsets.UTF_8).length;

        Map<String, String> envVars = new HashMap<>();
        envVars.put("ZENVENEX_WEBHOOK_DELIVERY_ID", deliveryId);
        envVars.put("ZENVENEX_WEBHOOK_SOURCE_IP", nullSafe(sourceIp));
        envVars.put("ZENVENEX_WEBHOOK_CONTENT_TYPE", contentType);
        envVars.put("ZENVENEX_WEBHOOK_BODY_BYTES", Integer.toString(bodyBytes));
        // Headers and query are passed to the script as JSON text; serialization failure yields
        // "{}" rather than failing the request.
        envVars.put("ZENVENEX_WEBHOOK_HEADERS", mapToJson(env, headers));
        envVars.put("ZENVENEX_WEBHOOK_QUERY", mapToJson(env, queryParams));

        // Returns as soon as the thread starts; the script's exit code is never reflected in the
        // response.
        runWebhookScriptAsync(scriptFile, envVars, (body == null) ? "" : body, deliveryId);

        ZenvenexObject result = newObject(env, "AdminWebhookResult");
        result.getMembers().getMap().put("ok", new ZenvenexBool(true));
        // "accepted" only means the script was found and launched; it may still fail later, and
        // that outcome appears only in the admin log.
        result.getMembers().getMap().put("status", new ZenvenexString("accepted"));
        result.getMembers().getMap().put("deliveryId", new ZenvenexString(deliveryId));
        result.getMembers().getMap().put("script", new ZenvenexString(scriptFile.getPath()));
        return result;
    }

    // -----------------------------------------------------------------------
    // Build an AdminError map ({error: {code, message}}).
    // -----------------------------------------------------------------------
    public ZenvenexType errorResponse(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // A missing or non-integer code defaults to 500 and a missing message to "".
        long code = (args.size() > 0 && args.get(0) instanceof ZenvenexInt)
                ? ((ZenvenexInt) args.get(0)).getValue() : StatusCodes.INTERNAL_SERVER_ERROR;
        String message = (args.size() > 1 && args.get(1) instanceof ZenvenexString)
                ? ((ZenvenexString) args.get(1)).getValue() : "";
        // The long is narrowed to int by a plain Java cast, which keeps only the low 32 bits;
        // ordinary status codes such as 404 pass through unchanged.
        return errorMap((int) code, message);
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    private ZenvenexObject appToAdminObject(Environment env, ZenvenexServerAppBase app) throws zenvenexException {
        // Copies one configured app's settings into a script-visible object; null string settings
        // become "" while booleans are copied as they are.
        ZenvenexObject obj = newObject(env, "AdminServerApplication");
        obj.getMembers().getMap().put("name", new ZenvenexString(nullSafe(app.getAppName())));
        obj.getMembers().getMap().put("enabled", new ZenvenexBool(app.isEnabled()));
        obj.getMembers().getMap().put("appDirectory", new ZenvenexString(nullSafe(app.getAppDirectory())));
        obj.getMembers().getMap().put("hostResources", new ZenvenexBool(app.getHostResources()));
        obj.getMembers().getMap().put("publicHttpDirectory",
                new ZenvenexString(nullSafe(app.getPublicHttpDirectory())));
        obj.getMembers().getMap().put("reloadOnFileChange", new ZenvenexBool(app.getReloadOnFileChange()));
        obj.getMembers().getMap().put("hostDocEndpoint", new ZenvenexBool(app.getHostDocEndpoint()));
        obj.getMembers().getMap().put("hostApiEndpoint", new ZenvenexBool(app.getHostApiEndpoint()));
        obj.getMembers().getMap().put("logLevel", new ZenvenexString(nullSafe(app.getLogLevel())));
        return obj;
    }

    /**
     * instantiateObject reports failure by returning an exception value instead of throwing, so
     * this converts that value into a Java zenvenexException the engine can propagate.
     */
    private static ZenvenexObject newObject(Environment env, String className) throws zenvenexException {
        ZenvenexType obj = env.getEngine().instantiateObject(className);
        if (obj.isEx()) {
            throw new zenvenexException("ZenvenexAdminServerInterface.newObject('" + className
                    + "'): instantiateObject returned an exception: " + obj);
        }
        // The cast assumes any non-exception result for these class names is an object instance.
        return (ZenvenexObject) obj;
    }

    /**
     * Builds a plain map instead of an engine object, so error results need no script class and
     * never fail to be created; shape is {error: {code, message}}.
     */
    private static ZenvenexMap errorMap(int code, String message) {
        ZenvenexMap inner = new ZenvenexMap();
        inner.put("code", new ZenvenexInt(code));
        inner.put("message", new ZenvenexString(message == null ? "" : message));
        ZenvenexMap outer = new ZenvenexMap();
        outer.put("error", inner);
        return outer;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns "" for an index past the end or a value of another type, so callers never see null
     * from a missing argument.
     */
    private static String stringArg(ArrayList<ZenvenexType> args, int idx) {
        if (args.size() > idx && args.get(idx) instanceof ZenvenexString) {
            return ((ZenvenexString) args.get(idx)).getValue();
        }
        return "";
    }

    private static ZenvenexMap mapArg(ArrayList<ZenvenexType> args, int idx) {
        if (args.size() > idx && args.get(idx) instanceof ZenvenexMap) {
            return (ZenvenexMap) args.get(idx);
        }
        // A fresh empty map stands in for a missing argument, so headerValue and mapToJson can use
        // it without null checks.
        return new ZenvenexMap();
    }

    private static String headerValue(ZenvenexMap headers, String name) {
        // The lookup is exact, so it relies on the caller supplying lowercase header keys;
        // "Content-Type" would not match.
        ZenvenexType v = headers.getValue().get(name);
        if (v instanceof ZenvenexString) {
            return ((ZenvenexString) v).getValue();
        }
        return "";
    }

    private static String resolveDeliveryId(ZenvenexMap headers) {
        // The GitHub delivery header wins over the GitLab one; if neither is present a random UUID
        // is generated, so every delivery gets a non-empty id.
        String id = headerValue(headers, "x-github-delivery");
        if (!id.isEmpty()) {
            return id;
        }
        id = headerValue(headers, "x-gitlab-event-uuid");
        if (!id.isEmpty()) {
            return id;
        }
        return UUID.randomUUID().toString();
    }

    private static String mapToJson(Environment env, ZenvenexMap map) {
        try {
            ZenvenexType json = map.toJson(env, new ArrayList<>());
            if (json instanceof ZenvenexString) {
                return ((ZenvenexString) json).getValue();
            }
            // Falls back to the value's string form when toJson returns something other than a
            // string.
            return json.getValueString();
        } catch (Exception e) {
            // Any serialization failure, checked or unchecked, yields an empty JSON object.
            return "{}";
        }
    }

    // Spawns the webhook script on a daemon thread so the request returns
    // immediately. The request body is piped into the script's stdin and
    // stdout|stderr is mirrored into the admin server's log with a
    // "[webhook <deliveryId>]" prefix.
    private static void runWebhookScriptAsync(
            File scriptFile,
            Map<String, String> envVars,
            String body,
            String deliveryId) {
        // The lambda only reads the final parameters, so nothing here is shared with the request
        // thread after start.
        Thread t = new Thread(() -> {
            ZenvenexServerAppLogger logger = new ZenvenexServerAppLogger(
                    ZenvenexServer.get().getConfig().getLogDir(), AdminServer.adminLogName);
            String tag = "[webhook " + deliveryId + "]";
            try {
                logger.info(tag + " starting script: " + scriptFile.getPath());
                // The os.name check picks the command interpreter; "Windows 11" lowercases to a
                // string starting with "windows".
                boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
                ProcessBuilder pb = isWindows
                        ? new ProcessBuilder("cmd.exe", "/c", scriptFile.getPath())
                        // The path goes to the shell as $0, so a space in it doesn't split it.
                        : new ProcessBuilder("/bin/sh", "-c", "\"$0\"", scriptFile.getPath());
                // The webhook variables are added to a copy of the server's inherited environment,
                // so the script sees both.
                pb.environment().putAll(envVars);
                // Merging stderr into stdout leaves a single stream to drain, so the child cannot
                // stall on an unread stderr pipe.
                pb.redirectErrorStream(true);
                Process process = pb.start();

                // Pipe the raw request body into the child's stdin, then close it.
                try (OutputStream stdin = process.getOutputStream()) {
                    // The stream is closed even for an empty body, so a script reading stdin sees
                    // end-of-file instead of waiting forever.
                    if (body != null && !body.isEmpty()) {
                        stdin.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }

                // Mirror merged stdout|stderr into the admin log.
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(process.getInputStream(),
                                StandardCharsets.UTF_8))) {
                    String line;
                    // Reading to end-of-stream before waitFor keeps the child from blocking on a
                    // full output pipe; the loop ends when the script closes its output.
                    while ((line = br.readLine()) != null) {
                        logger.info(tag + " " + line);
                    }
                }

                // waitFor is reached only after the output loop ends, which normally happens when
                // the process exits.
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    logger.info(tag + " exit code 0");
                } else {
                    logger.err(tag + " exit code " + exitCode);
                }
            } catch (IOException e) {
                logger.err(tag + " IO error: " + e.getMessage());
            } catch (InterruptedException e) {
                // Restoring the interrupt flag keeps the interruption visible to anything that
                // inspects this thread afterwards.
                Thread.currentThread().interrupt();
                logger.err(tag + " interrupted: " + e.getMessage());
            } catch (Exception e) {
                // The final catch keeps any runtime failure inside the thread and logged, since
                // nothing else observes this thread.
                logger.err(tag + " unexpected error: " + e.getMessage());
            }
        }, "zenvenex-webhook-" + deliveryId);
        // As a daemon, this thread does not keep the JVM alive, so a script still running at
        // shutdown is not waited for.
        t.setDaemon(true);
        t.start();
    }
}
