/*
 * Stand-in for the outside class com.ibm.misc.Debug: method tracing. getInstance gives null unless tracing
 * is asked for (the name, or "all", in the java.security.debug system property); the methods then print to
 * System.err.
 */
package com.ibm.misc;

public final class Debug {

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        String wanted = System.getProperty("java.security.debug");
        if (wanted == null || name == null)
            return null;
        wanted = wanted.toLowerCase();
        if (wanted.contains("all") || (!name.isEmpty() && wanted.contains(name.toLowerCase())))
            return new Debug(name);
        return null;
    }

    public void entry(long type, Object source, String method) {
        print(type, source, method, "entry");
    }

    public void entry(long type, Object source, String method, Object arg) {
        print(type, source, method, "entry " + java.util.Arrays.deepToString(new Object[] { arg }));
    }

    public void entry(long type, Object source, String method, Object arg1, Object arg2) {
        print(type, source, method, "entry " + arg1 + ", " + arg2);
    }

    public void exit(long type, Object source, String method) {
        print(type, source, method, "exit");
    }

    public void exit(long type, Object source, String method, Object result) {
        print(type, source, method, "exit " + result);
    }

    public void text(long type, Object source, String method, String text) {
        print(type, source, method, text);
    }

    public void exception(long type, Object source, String method, Throwable t) {
        print(type, source, method, "exception " + t);
    }

    private void print(long type, Object source, String method, String what) {
        System.err.println(name + " [" + Long.toHexString(type) + "] " + source + "." + method + ": " + what);
    }
}
