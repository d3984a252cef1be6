package com.jalsalix.aussomserver;

import com.zenvenex.stdlib.console;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * URLClassLoader meant to be installed as the JVM's system class loader via
 *   -Djava.system.class.loader=com.jalsalix.aussomserver.ZenvenexServerClassLoader
 * It starts with an empty URL list and can be extended at runtime via addJar.
 */
public class ZenvenexServerClassLoader extends URLClassLoader {

    /**
     * The JVM builds a loader named by java.system.class.loader through a constructor that takes
     * the parent loader. The empty URL list means every class comes from the parent until addJar
     * is called.
     */
    public ZenvenexServerClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Adds a jar (or directory) to this classloader's URL list.
     * @param jarPath Path to a jar file or a classes directory.
     */
    public void addJar(String jarPath) throws MalformedURLException {
        // A relative path resolves against the working directory. A directory becomes a URL ending
        // in "/", which URLClassLoader reads as a class folder.
        URL url = new File(jarPath).toURI().toURL();
        addURL(url);
        console.get().trc("ZenvenexServerClassLoader.addJar(): " + jarPath);
    }

    /**
     * Returns the JVM's system class loader cast to this type.
     * @throws IllegalStateException if ZenvenexServer was not launched with the
     *         java.system.class.loader property so this is not installed.
     */
    public static ZenvenexServerClassLoader getSystemServerClassLoader() {
        ClassLoader cl = ClassLoader.getSystemClassLoader();
        if (cl instanceof ZenvenexServerClassLoader) {
            return (ZenvenexServerClassLoader) cl;
        }
        throw new IllegalStateException("Zenvenex-Server was not launched with -Djava.system.class.loader="
                + ZenvenexServerClassLoader.class.getName() + ". Dynamic jar loading is not available. "
                + "Add the flag to the Java command line (before -cp).");
    }

    /**
     * Called by the JVM's instrumentation support to append a jar to the system
     * class path. Delegates to addJar.
     */
    public void appendToClassPathForInstrumentation(String jarPath) throws MalformedURLException {
        // The JVM looks for this method name on a custom system loader when an agent appends to
        // the system class path.
        addJar(jarPath);
    }
}
