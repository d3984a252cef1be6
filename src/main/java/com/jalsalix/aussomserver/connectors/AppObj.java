package com.jalsalix.aussomserver.connectors;

import com.jalsalix.aussomserver.ZenvenexServer;
import com.jalsalix.aussomserver.ZenvenexServerApp;
import com.jalsalix.aussomserver.ZenvenexServerAppEngine;
import com.jalsalix.aussomserver.ZenvenexServerClassLoader;
import com.jalsalix.aussomserver.listener.ClientListenerInt;
import com.jalsalix.aussomserver.scheduler.SchedulerService;
import com.zenvenex.Environment;
import com.zenvenex.stdlib.console;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Script-facing server hooks of an app (app.aus): shutdown callbacks, listeners, scheduled
 * jobs, the shutdown state and jar loading.
 */
public class AppObj {
    private final Map<String, ClientListenerInt> listeners = new ConcurrentHashMap<>();

    /**
     * A listener whose start runs the script's start callback and then waits until stop() runs
     * the script's stop callback. A start callback that throws fails the start.
     */
    private static class ScriptListener implements ClientListenerInt {
        private final String name;
        private final ZenvenexCallback onStart;
        private final ZenvenexCallback onStop;
        private final CountDownLatch stopped = new CountDownLatch(1);

        ScriptListener(String name, ZenvenexCallback onStart, ZenvenexCallback onStop) {
            this.name = name;
            this.onStart = onStart;
            this.onStop = onStop;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void start() throws Exception {
            ZenvenexType ret = call(onStart);
            if (ret.isEx()) {
                throw new Exception(((ZenvenexException) ret).str());
            }
            stopped.await();
        }

        @Override
        public void stop() {
            stopped.countDown();
            if (onStop != null) {
                call(onStop);
            }
        }
    }

    private static ZenvenexType call(ZenvenexCallback cb) {
        return cb.call(cb.getEnv().clone(cb.getEnv().getCurObj()), new ZenvenexList());
    }

    private static ZenvenexServerApp app(Environment env) {
        return ((ZenvenexServerAppEngine) env.getEngine()).getParentApp();
    }

    /**
     * Args: callback run when the server shuts down.
     */
    public ZenvenexType onShutdown(Environment env, ArrayList<ZenvenexType> args) {
        ZenvenexServer.registerShutdownCallback((ZenvenexCallback) args.get(0));
        return new ZenvenexNull();
    }

    /**
     * Args: listener name, start callback, optional stop callback.
     */
    public ZenvenexType addListener(Environment env, ArrayList<ZenvenexType> args) {
        String name = args.get(0).getValueString();
        ZenvenexCallback onStop = args.size() > 2 && args.get(2) instanceof ZenvenexCallback cb ? cb : null;
        ClientListenerInt listener = new ScriptListener(name, (ZenvenexCallback) args.get(1), onStop);
        // A listener that this object added under the same name is stopped and replaced.
        ClientListenerInt earlier = listeners.put(name, listener);
        if (earlier != null) {
            ZenvenexServer.get().unregisterListener(app(env), earlier);
        }
        ZenvenexServer.get().registerListener(app(env), listener);
        return new ZenvenexNull();
    }

    /**
     * Args: name of a listener added through this object.
     */
    public ZenvenexType removeListener(Environment env, ArrayList<ZenvenexType> args) {
        ClientListenerInt listener = listeners.remove(args.get(0).getValueString());
        if (listener != null) {
            ZenvenexServer.get().unregisterListener(app(env), listener);
        }
        return new ZenvenexBool(listener != null);
    }

    /**
     * Args: job name, interval in ms, callback. The job runs until the app reloads.
     */
    public ZenvenexType schedule(Environment env, ArrayList<ZenvenexType> args) {
        String name = args.get(0).getValueString();
        ZenvenexCallback cb = (ZenvenexCallback) args.get(2);
        SchedulerService.get().schedule(app(env).getAppName(), name, ((ZenvenexInt) args.get(1)).getValue(), () -> {
            ZenvenexType ret = call(cb);
            if (ret.isEx()) {
                console.get().err("[scheduler " + name + "] " + ((ZenvenexException) ret).str());
            }
        });
        return new ZenvenexNull();
    }

    public ZenvenexType isShutdownPending(Environment env, ArrayList<ZenvenexType> args) {
        return new ZenvenexBool(ZenvenexServer.isShutdownPending());
    }

    /**
     * Args: path of a jar (or class folder) to add to the server class loader. Answers false
     * when the class loader already has it.
     */
    public ZenvenexType loadJar(Environment env, ArrayList<ZenvenexType> args) throws Exception {
        ZenvenexServerClassLoader loader = ZenvenexServerClassLoader.getSystemServerClassLoader();
        File jar = new File(args.get(0).getValueString());
        if (!jar.exists()) {
            throw new FileNotFoundException("No jar or class folder at '" + jar.getPath() + "'.");
        }
        boolean added = !Arrays.asList(loader.getURLs()).contains(jar.toURI().toURL());
        loader.addJar(jar.getPath());
        return new ZenvenexBool(added);
    }
}
