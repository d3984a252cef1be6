package com.jalsalix.aussomserver;

import com.zenvenex.stdlib.Lang;
import com.zenvenex.stdlib.console;
import com.jalsalix.aussomserver.config.Config;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.Headers;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;

import java.io.IOException;

/**
 * ZenvenexServer singleton.
 */
public class ZenvenexServer implements HttpHandler {
    public static String version = "0.12.1";

    public static String[] editableFileExtensions = {
            "aus",
            "txt",
            "html",
            "css",
            "js"
    };

    static ZenvenexServer instance = null;
    private Config cfg;

    private ZenvenexServerAppLogger zenvenexServerLogger;

    private ZenvenexServer() {

    }

    public static ZenvenexServer get() {
        if (instance == null) {
            instance = new ZenvenexServer();
        }
        return instance;
    }

    public void init(String configFile, String appDir) throws Exception {
        addLangIncludes();

        cfg = new Config(configFile, appDir);
        cfg.load();

        this.zenvenexServerLogger = new ZenvenexServerAppLogger(get().getConfig().getLogDir(),"zenvenex-server.system", getConfig().getLogLevel()) ;
        registerZenvenexServerLogger();

        console.get().info("Loaded config file '" + cfg.getFileName() + "' with " + cfg.getAppConfig().getApplications().size() + " applications.");
    }

    public void registerZenvenexServerLogger() {
        console.get().register(zenvenexServerLogger);
    }

    protected void addLangIncludes() {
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
    }

    public Config getConfig() {
        return cfg;
    }

    public String getAppRootDir() {
        return getConfig().getAppDir();
    }

    public void addAppConfig(ZenvenexServerAppBase hab) throws Exception {
        getConfig().addAppConfig(hab);
        if (hab.isEnabled()) {
            initApp(hab.appName);
            console.get().register(zenvenexServerLogger);
        }
    }

    public void updateAppConfig(ZenvenexServerAppBase hab) throws IOException {
        getConfig().updateAppConfig(hab);
    }

    public void deleteAppConfig(ZenvenexServerAppBase hab) throws Exception {
        if (hab.isEnabled()) {
            hab.setEnabled(false);
        }

        getConfig().deleteAppConfig(hab);
    }

    public void initApps() throws Exception {
        for (String appName : cfg.getAppConfig().getApplications().keySet()) {
            try {
                initApp(appName);
            } catch (Exception e) {
                console.get().register(zenvenexServerLogger);
                console.get().err("Failed to initialize app '" + appName + "'. " + e.getMessage());
            }
        }
        console.get().register(zenvenexServerLogger);
    }

    public void startServer() {
        console.get().info("Starting ZenvenexServer app server on '" + cfg.getHost() + ":" + cfg.getPort() + "'.");

        ZenvenexWebSocketHandler wsHandler = new ZenvenexWebSocketHandler(this);
        HttpHandler httpFallback = new BlockingHandler(this);
        HttpHandler root = new WebSocketProtocolHandshakeHandler(wsHandler, httpFallback);

        Undertow server = Undertow.builder()
                .addHttpListener(cfg.getPort(), cfg.getHost())
                .setHandler(root)
                .build();
        server.start();
    }

    @Override
    public void handleRequest(HttpServerExchange exchange) {
        cfg.getKpiUsage().incrementTotalRequests();

        boolean found = false;
        for (String appName : cfg.getAppConfig().getApplications().keySet()) {
            ZenvenexServerAppInt app = (ZenvenexServerAppInt) cfg.getAppConfig().getApplications().get(appName);
            if (exchange.getRequestPath().toLowerCase().substring(1).startsWith(appName + "/")) {
                ZenvenexServerAppBase hab = (ZenvenexServerAppBase) app;
                if (hab.isEnabled()) {
                    found = true;

                    try {
                        app.handle(exchange);
                    } catch (Exception e) {
                        handle500(exchange, e);
                    }
                }
                break;
            }
        }

        if (!found) {
            handle404(exchange);
        }
    }

    //****************************************************************************
    // Private functions
    //****************************************************************************
    private void initApp(String appName) throws Exception {
        console.get().register(zenvenexServerLogger);
        console.get().info("Initializing and starting app '" + appName + "'.");
        ZenvenexServerAppInt app = (ZenvenexServerAppInt) cfg.getAppConfig().getApplications().get(appName);
        app.init();
    }

    private void handle404(HttpServerExchange exchange) {
        console.get().info("[404] NOT_FOUND '" + exchange.getRequestPath() + "' ");
        exchange.setResponseCode(404);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>404 - Not Found</TITLE></HEAD><BODY><H1>404 - Not Found</H1></BODY></HTML>");
    }

    private void handle500(HttpServerExchange exchange, Exception e) {
        cfg.getKpiUsage().incrementTotalUnhandledExceptions();
        console.get().err("[500] INTERNAL_SERVER_ERROR '" + exchange.getRequestPath() + "' error: " + e.getMessage());
        exchange.setResponseCode(500);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/html");
        exchange.getResponseSender().send("<HTML><HEAD><TITLE>500 - Internal Server Error</TITLE></HEAD><BODY><H1>500 - Internal Server Error</H1><p>" + e.getMessage() + "</p></BODY></HTML>");
    }
}
