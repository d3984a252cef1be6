package com.jalsalix.aussomserver;

import com.zenvenex.SecurityManagerImpl;

/**
 * Custom security manager that allows access to information
 * properties for the server.
 */
public class ZenvenexServerSecurityManager extends SecurityManagerImpl {

    /**
     * Each put sets that view permission to true, replacing any value for the same key inherited
     * from SecurityManagerImpl.
     */
    public ZenvenexServerSecurityManager() {
        // Assign custom props.
        props.put("os.info.view", true);
        props.put("java.info.view", true);
        props.put("java.home.view", true);
        props.put("java.classpath.view", true);
        props.put("zenvenex.info.view", true);
        props.put("zenvenex.path.view", true);
        props.put("current.path.view", true);
        props.put("home.path.view", true);
        props.put("user.name.view", true);
    }
}
