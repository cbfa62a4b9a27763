/*
 * Wraps a native MoLang runtime built from a MolangEnv session and a seed. It initialises with
 * compiled script ids, evaluates compiled expressions into a float array, and reads and writes
 * variables by id. Creation locks the env's monitor, which MolangEnv's own methods also use, so
 * the env cannot close during nCreate; later calls lock only the runtime. Each method checks the
 * handle first, so a closed runtime throws IllegalStateException before any argument is checked.
 */
package org.melmevik.plusrenderer;

/**
 * A MoLang runtime created from a {@link MolangEnv}. Its methods synchronize on the runtime.
 */
public final class MolangRuntime implements AutoCloseable {

    private long handle;

    public MolangRuntime(MolangEnv env, long seed) {
        synchronized (env) {
            this.handle = nCreate(env.handle(), seed);
        }
    }

    public synchronized int initialize(int[] scriptIds) {
        long h = handle();
        // The whole array length is passed as the count. A null scriptIds throws
        // NullPointerException here, after the closed check.
        return nInitialize(h, scriptIds, scriptIds.length);
    }

    /**
     * Evaluate the first {@code exprCount} expressions at clock {@code clock}, writing results to
     * {@code out} and, when given, flags to {@code failed}.
     */
    public synchronized int evaluate(int[] exprIds, int exprCount, float[] queries, double clock, float[] out, boolean[] failed) {
        long h = handle();
        // These checks bound the first exprCount entries against every array the call writes or
        // reads. For example, with exprIds of length 4 and exprCount 3, an out of length 2 throws
        // "out holds 2 floats, 3 are needed".
        if (exprCount < 0 || exprCount > exprIds.length) {
            throw new IllegalArgumentException("exprCount " + exprCount + " is outside exprIds, which holds " + exprIds.length);
        }
        if (out.length < exprCount) {
            throw new IllegalArgumentException("out holds " + out.length + " floats, " + exprCount + " are needed");
        }
        // failed is optional, and null skips its length check.
        if (failed != null && failed.length < exprCount) {
            throw new IllegalArgumentException("failed holds " + failed.length + " flags, " + exprCount + " are needed");
        }
        return nEvaluate(h, exprIds, exprCount, queries, clock, out, failed);
    }

    /** The {@code v.*} variable's current value. */
    public synchronized float variable(int id) {
        return nVariable(handle(), id);
    }

    /** Write a {@code v.*} variable. */
    public synchronized void setVariable(int id, float value) {
        nSetVariable(handle(), id, value);
    }

    /** Reset the runtime's state for reuse. */
    public synchronized void reset() {
        nReset(handle());
    }

    @Override
    public synchronized void close() {
        if (handle != 0) nFree(handle);
        handle = 0;
    }

    private long handle() {
        if (handle == 0) throw new IllegalStateException("MoLang runtime is closed");
        return handle;
    }

    private static native long nCreate(long envHandle, long seed);

    private static native void nFree(long handle);

    private static native int nInitialize(long handle, int[] scriptIds, int count);

    private static native int nEvaluate(long handle, int[] exprIds, int exprCount, float[] queries, double clock, float[] out, boolean[] failed);

    private static native float nVariable(long handle, int id);

    private static native void nSetVariable(long handle, int id, float value);

    private static native void nReset(long handle);
}
