/*
 * Holds one native MoLang compilation session from construction until close. It turns script
 * sources into script ids and query and variable names into numeric ids, and it gathers compile
 * warnings. Every method synchronizes on the instance, so calls run one at a time and close cannot
 * free the handle in the middle of a call. After close, every method except close throws
 * IllegalStateException.
 */
package org.melmevik.plusrenderer;

import java.util.Objects;

/**
 * A MoLang compilation session: compiles script sources against an environment of query and
 * variable ids.
 */
public final class MolangEnv implements AutoCloseable {

    /**
     * Returned whenever there are no warnings. A zero-length array has no elements to change, so
     * one instance can serve every call.
     */
    private static final String[] NO_WARNINGS = new String[0];

    private long handle;

    static {
        try {
            Class.forName(Renderer.class.getName(), true, MolangEnv.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * @param strict whether the session compiles in strict mode
     */
    public MolangEnv(boolean strict) {
        this.handle = nCreate(strict);
    }

    /** Compile one script. */
    public synchronized int compile(String source) {
        Objects.requireNonNull(source, "source");
        return nCompile(handle(), source);
    }

    /** Id for a {@code q.*} query. */
    public synchronized int queryId(String name) {
        Objects.requireNonNull(name, "name");
        return nQueryId(handle(), name);
    }

    /** Id for a {@code v.*} variable. */
    public synchronized int variableId(String name) {
        Objects.requireNonNull(name, "name");
        return nVariableId(handle(), name);
    }

    public synchronized int queryCount() {
        return nQueryCount(handle());
    }

    public synchronized int variableCount() {
        return nVariableCount(handle());
    }

    /** Warnings gathered while compiling; empty when there are none. */
    public synchronized String[] warnings() {
        String joined = nWarnings(handle());
        // An empty string means no warnings. Otherwise the text is split on newlines, so "a\nb"
        // gives {"a", "b"}, and String.split drops trailing empty entries.
        return joined.isEmpty() ? NO_WARNINGS : joined.split("\n");
    }

    @Override
    public synchronized void close() {
        // A repeated close finds zero here and frees nothing.
        if (handle != 0) nFree(handle);
        handle = 0;
    }

    /** Package-private: {@link MolangRuntime} is created against this session's handle. */
    long handle() {
        if (handle == 0) throw new IllegalStateException("MoLang env is closed");
        return handle;
    }

    private static native long nCreate(boolean strict);

    private static native void nFree(long handle);

    private static native int nCompile(long handle, String source);

    private static native int nQueryId(long handle, String name);

    private static native int nVariableId(long handle, String name);

    private static native int nQueryCount(long handle);

    private static native int nVariableCount(long handle);

    private static native String nWarnings(long handle);
}
