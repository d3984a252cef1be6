package com.jalsalix.aussomserver;

import com.zenvenex.Engine;
import com.zenvenex.SecurityManagerInt;

/**
 * Custom zenvenex engine that keeps a reference to the server app it belongs to.
 */
public class ZenvenexServerAppEngine extends Engine {
    // The app that the engine is a part of.
    private ZenvenexServerApp parentApp = null;

    /**
     * Main constructor.
     *
     * @param ParentApp The app that the engine is a part of.
     * @param SecMan Optional security manager for the engine.
     * @throws Exception
     */
    public ZenvenexServerAppEngine(ZenvenexServerApp ParentApp, SecurityManagerInt SecMan) throws Exception {
        // ZenvenexServerApp always supplies an ZenvenexServerSecurityManager here.
        super(SecMan);
        this.parentApp = ParentApp;
    }

    /**
     * Lets code that holds only the engine reach the owning app.
     */
    public ZenvenexServerApp getParentApp() {
        return this.parentApp;
    }
}
