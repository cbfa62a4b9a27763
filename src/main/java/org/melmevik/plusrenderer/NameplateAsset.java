/*
 * Wraps a natively parsed nameplate asset behind a long handle. It gives the asset's issues,
 * per-dialect shaders and issues, analysis and metadata as JSON, and its textures as RGBA bytes.
 * Parsing joins the granted capabilities with newlines and reads the status once. Every instance
 * query takes the read lock before fetching the handle, and close takes the write lock, frees the
 * handle once and sets it to zero. The two static methods need no instance and no lock, yet
 * calling them still initialises this class and therefore Renderer first.
 */
package org.melmevik.plusrenderer;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A parsed nameplate asset. It is a native handle with no JVM methods besides these bridges.
 */
public final class NameplateAsset implements AutoCloseable {

    /** Runtime context. */
    public static final int MODE_CLIENT = 0;
    /** Authoring context. */
    public static final int MODE_AUTHORING = 1;

    /**
     * Values nStatus can report through status(); loaded() treats only STATUS_ASSET and
     * STATUS_DRAFT as usable.
     */
    public static final int STATUS_ASSET = 0;
    public static final int STATUS_DRAFT = 1;
    public static final int STATUS_SKIPPED = 2;
    public static final int STATUS_INVALID = 3;

    /**
     * Dialect ids for shadersJson and dialectIssuesJson. They run from 0 to 5 with no gaps, so
     * DIALECT_COUNT (6) can bound a loop over all of them.
     */
    public static final int DIALECT_CORE_330 = 0;
    public static final int DIALECT_CORE_330_UBO = 1;
    public static final int DIALECT_LEGACY_150 = 2;
    public static final int DIALECT_COMPAT_130 = 3;
    public static final int DIALECT_ES_300 = 4;
    public static final int DIALECT_SKSL = 5;
    /** Number of dialects. */
    public static final int DIALECT_COUNT = 6;

    /** MoLang contexts for {@link #checkMolangJson}. */
    public static final int MOLANG_CHANNEL = 0;
    /**
     * The context id is passed to nCheckMolangJson without any range check in Java.
     */
    public static final int MOLANG_SLOT_COLOR = 1;
    public static final int MOLANG_FIELD = 2;
    public static final int MOLANG_TEXT = 3;
    public static final int MOLANG_MATERIAL = 4;

    /** Readers (issues/texture/metadata accessors) hold the shared lock; close takes it exclusively. */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Fixed at construction, so status() and loaded() read it without the lock and still answer
     * after close.
     */
    private final int status;
    private long handle;

    static {
        // Class.forName runs Renderer's static initialisation before this class finishes
        // initialising. The checked ClassNotFoundException is rethrown as NoClassDefFoundError.
        try {
            // Initialise Renderer before any native call.
            Class.forName(Renderer.class.getName(), true, NameplateAsset.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private NameplateAsset(long handle) {
        this.handle = handle;
        this.status = nStatus(handle);
    }

    public static NameplateAsset parse(byte[] bytes, int mode, long identity) {
        return parse(bytes, mode, identity, null);
    }

    /** @param capabilities names this client grants, passed newline-joined; {@code null} passes none. */
    public static NameplateAsset parse(byte[] bytes, int mode, long identity, String[] capabilities) {
        Objects.requireNonNull(bytes, "bytes");
        // A null array stays null and grants nothing. Otherwise the names are joined with
        // newlines, so {"a", "b"} becomes "a\nb".
        String granted = null;
        if (capabilities != null) {
            StringBuilder sb = new StringBuilder();
            for (String capability : capabilities) sb.append(sb.length() == 0 ? "" : "\n").append(capability);
            granted = sb.toString();
        }
        // The constructor takes ownership of the native handle, and only close frees it.
        return new NameplateAsset(nParse(bytes, mode, identity, granted));
    }

    /**
     * The scripting constants as JSON. Static — needs no loaded asset.
     */
    public static String constantsJson() {
        // No handle is involved, so this works before any asset is parsed and after every asset is
        // closed.
        return nConstantsJson();
    }

    /** Statically analyse one MoLang source without a full container. */
    public static String checkMolangJson(String source, int context) {
        Objects.requireNonNull(source, "source");
        return nCheckMolangJson(source, context);
    }

    public int status() {
        return status;
    }

    /** {@code true} when the status is {@link #STATUS_ASSET} or {@link #STATUS_DRAFT}. */
    public boolean loaded() {
        return status == STATUS_ASSET || status == STATUS_DRAFT;
    }

    /** Issues as JSON. */
    public String issuesJson() {
        // The read lock is taken before handle() so that close cannot free the handle between the
        // closed check and the native call.
        lock.readLock().lock();
        try {
            return nIssuesJson(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Shaders for one dialect as JSON. */
    public String shadersJson(int dialect) {
        lock.readLock().lock();
        try {
            // The dialect is passed through without a range check here.
            return nShadersJson(handle(), dialect);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Issues for one dialect as JSON. */
    public String dialectIssuesJson(int dialect) {
        lock.readLock().lock();
        try {
            return nDialectIssuesJson(handle(), dialect);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Static-analysis payload as JSON. */
    public String analyzeJson() {
        lock.readLock().lock();
        try {
            return nAnalyzeJson(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Metadata as JSON. */
    public String metaJson() {
        lock.readLock().lock();
        try {
            return nMetaJson(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    public int textureCount() {
        lock.readLock().lock();
        try {
            return nTextureCount(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Fill {@code sizeOut} and write the texture's RGBA pixels into {@code rgbaOut}.
     */
    public int texture(int index, int[] sizeOut, byte[] rgbaOut) {
        lock.readLock().lock();
        try {
            return nTexture(handle(), index, sizeOut, rgbaOut);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void close() {
        lock.writeLock().lock();
        try {
            // The write lock waits for running readers to finish, and the zero check keeps a
            // repeated close from freeing the handle twice.
            if (handle != 0) nFree(handle);
            handle = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The live native handle; throws once closed. */
    long handle() {
        // The queries call this only while holding the read lock, so the zero check and the native
        // call see the same handle value.
        if (handle == 0) throw new IllegalStateException("nameplate asset is closed");
        return handle;
    }

    private static native long nParse(byte[] bytes, int mode, long identity, String capabilities);

    private static native void nFree(long handle);

    private static native int nStatus(long handle);

    private static native String nIssuesJson(long handle);

    private static native String nShadersJson(long handle, int dialect);

    private static native String nDialectIssuesJson(long handle, int dialect);

    private static native String nAnalyzeJson(long handle);

    private static native String nMetaJson(long handle);

    private static native int nTextureCount(long handle);

    private static native int nTexture(long handle, int index, int[] sizeOut, byte[] rgbaOut);

    private static native String nConstantsJson();

    private static native String nCheckMolangJson(String source, int context);
}
