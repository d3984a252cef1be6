/*
 * A script engine tied to one server app that turns an app-relative file name into a path on disk.
 * resolveAppFilePath passes the name and write flag, with a new Environment over this engine, to
 * Util.getZenvenexServerFileResource, which may throw the path or security exceptions. It then
 * prefixes the result with the configured app directory and a slash.
 */
package com.jalsalix.aussomserver;

import com.zenvenex.Engine;
import com.zenvenex.SecurityManagerInt;
import com.jalsalix.aussomserver.api.ServerEngineInt;

import java.io.IOException;

public class ZenvenexServerAppEngine extends Engine implements ServerEngineInt {
    /** Parent app */
    private ZenvenexServerApp parentApp = null;

    public ZenvenexServerAppEngine(ZenvenexServerApp ParentApp, SecurityManagerInt SecMan) throws Exception {
        super(SecMan);
        this.parentApp = ParentApp;
    }

    /**
     * Getter for parentApp
     * @return Value of parentApp
     */
    public ZenvenexServerApp getParentApp() {
        return parentApp;
    }

    /**
     * Setter for parentApp
     * @param parentApp New value of parentApp
     */
    public void setParentApp(ZenvenexServerApp parentApp) {
        this.parentApp = parentApp;
    }

    @Override
    public String resolveAppFilePath(String fileName, boolean writeFlag) throws PathTraversalException, IOException, ZenvenexServerSecurityException {
        ZenvenexServerFileResource hfr = com.jalsalix.aussomserver.Util.getZenvenexServerFileResource(new com.zenvenex.Environment(this), fileName, writeFlag);
        // Example: an app directory of /srv/apps and a full file name of app_data/x.txt give
        // /srv/apps/app_data/x.txt.
        return ZenvenexServer.get().getConfig().getAppDir() + "/" + hfr.getFullFileNameString();
    }
}
