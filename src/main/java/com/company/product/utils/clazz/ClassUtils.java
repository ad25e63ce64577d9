/*
 * Lists the classes of a package on the class path, takes those every filter accepts, and loads
 * them. Each resource URL the loader returns for the package path is read either as a folder tree
 * or as a jar's entries. All fully qualified names go into one ordered set, and each name is then
 * loaded without running its static initializers. getAllMethods separately gathers declared
 * methods up the superclass chain.
 */
package com.company.product.utils.clazz;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Class path scanning and reflection helpers.
 */
public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The classes of a package (and its sub-packages when recursive) found on the class path, in
     * folders and jars, that every filter accepts. Classes are loaded without being initialized;
     * classes that cannot be loaded are skipped.
     */
    public static List<Class<?>> getClasses(String packageName, boolean recursive, ClassFilter[] filters)
            throws IOException, ClassNotFoundException {
        // The thread's context loader is preferred, with this class's own loader as the fallback
        // when none is set.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClassUtils.class.getClassLoader();
        }
        // For example "com.a.b" becomes "com/a/b", the form used by resource lookups and jar entry
        // names.
        String path = packageName.replace('.', '/');
        // The set drops a name seen twice, for example in both a folder and a jar, so each class
        // is loaded and returned once, in first-seen order.
        Set<String> classNames = new LinkedHashSet<>();
        for (URL url : Collections.list(loader.getResources(path))) {
            if ("file".equals(url.getProtocol())) {
                File dir;
                try {
                    // toURI decodes escapes such as %20; a URL that is not a valid URI falls back
                    // to decoding its raw path.
                    dir = new File(url.toURI());
                } catch (URISyntaxException e) {
                    dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
                }
                collectFromDirectory(dir, packageName, recursive, classNames);
            } else if ("jar".equals(url.getProtocol())) {
                URLConnection connection = url.openConnection();
                if (connection instanceof JarURLConnection jarConnection) {
                    // Without caching, the JarFile belongs to this connection, so closing it below
                    // affects no other user.
                    jarConnection.setUseCaches(false);
                    try (JarFile jar = jarConnection.getJarFile()) {
                        collectFromJar(jar, path, recursive, classNames);
                    }
                }
            }
        }
        List<Class<?>> result = new ArrayList<>();
        for (String name : classNames) {
            Class<?> clazz;
            try {
                // Passing false keeps static initializers from running; LinkageError covers
                // classes whose dependencies cannot be resolved.
                clazz = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                continue;
            }
            if (accepted(clazz, filters)) {
                result.add(clazz);
            }
        }
        return result;
    }

    private static boolean accepted(Class<?> clazz, ClassFilter[] filters) {
        if (filters != null) {
            for (ClassFilter filter : filters) {
                // A null answer counts as a rejection; a null or empty filter array accepts every
                // class.
                if (!Boolean.TRUE.equals(filter.isValidClass(clazz))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void collectFromDirectory(File dir, String packageName, boolean recursive, Set<String> classNames) {
        // listFiles gives null when the path is not a readable directory.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                if (recursive) {
                    collectFromDirectory(f, packageName + "." + f.getName(), true, classNames);
                }
            } else if (f.getName().endsWith(".class") && !f.getName().equals("module-info.class")) {
                // Removing the six characters of ".class" turns "Foo$Bar.class" in "com.a" into
                // "com.a.Foo$Bar", the binary name Class.forName expects.
                classNames.add(packageName + "." + f.getName().substring(0, f.getName().length() - 6));
            }
        }
    }

    private static void collectFromJar(JarFile jar, String path, boolean recursive, Set<String> classNames) {
        // The trailing slash stops "com/a" from matching entries under "com/ab/".
        String prefix = path.endsWith("/") ? path : path + "/";
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            if (!name.startsWith(prefix) || !name.endsWith(".class") || name.endsWith("module-info.class")) {
                continue;
            }
            String rest = name.substring(prefix.length());
            // When not recursive, an entry such as "sub/X.class" is skipped because it lies below
            // the package.
            if (!recursive && rest.contains("/")) {
                continue;
            }
            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
        }
    }

    /** Every method declared by the class and its superclasses (any visibility), the class's own first. */
    public static Method[] getAllMethods(Class<?> clazz) {
        List<Method> methods = new ArrayList<>();
        // The loop stops before Object, so Object's own methods are left out; a null class yields
        // an empty array.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(methods, c.getDeclaredMethods());
        }
        return methods.toArray(new Method[0]);
    }
}
