/*
 * Wraps a natively parsed cosmetic asset behind a long handle, and exposes its issues, analysis
 * and metadata as JSON, its textures and effect textures as RGBA bytes and its sounds as byte
 * arrays. A static factory joins the granted capabilities and passes the bytes to the native
 * parser, and the constructor then reads the status once and keeps it. Every query takes the read
 * lock and only then fetches the handle, so queries can run together while close waits for them
 * under the write lock. After close the handle is zero and every query throws
 * IllegalStateException, but status() and loaded() still answer from the kept value.
 */
package org.melmevik.plusrenderer;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A parsed cosmetic asset.
 *
 * <p>Textures, effect textures and sounds are addressed by index. Use {@link #textureKey} as a
 * cache key before re-resolving.
 *
 * <p>This is a native handle (AutoCloseable, lock-protected).
 */
public final class CosmeticAsset implements AutoCloseable {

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
    public static final int STATUS_LEGACY = 4;

    /** No colorway selected. */
    public static final int NO_COLORWAY = -1;

    /** Number of ints in the {@code int[3]} an info call fills. */
    public static final int TEXTURE_INFO_INTS = 3;
    /**
     * Positions in the info array, in the width, height, indexed order that textureInfo fills.
     */
    public static final int TEXTURE_WIDTH = 0;
    public static final int TEXTURE_HEIGHT = 1;
    public static final int TEXTURE_INDEXED = 2;

    /** Readers (resolve/query methods) hold the shared lock; close takes it exclusively. */
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Read once in the constructor and never changed, so status() and loaded() take no lock and
     * keep working after close.
     */
    private final int status;
    /**
     * Zero means closed. Only the constructor and close write it, and close does so under the
     * write lock.
     */
    private long handle;

    static {
        // Class.forName with initialize set to true runs Renderer's static initialisation if it
        // has not run yet. The checked ClassNotFoundException is rethrown as NoClassDefFoundError,
        // so this class fails to initialise before any native method can be reached.
        try {
            // Initialise Renderer before any native call.
            Class.forName(Renderer.class.getName(), true, CosmeticAsset.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private CosmeticAsset(long handle) {
        this.handle = handle;
        // No lock is needed because the object is not yet visible to other threads. The status is
        // fixed from here on.
        this.status = nStatus(handle);
    }

    public static CosmeticAsset parse(byte[] bytes, int mode, long identity) {
        return parse(bytes, mode, identity, null);
    }

    /**
     * @param capabilities names this client grants, passed newline-joined; {@code null} passes none.
     */
    public static CosmeticAsset parse(byte[] bytes, int mode, long identity, String[] capabilities) {
        Objects.requireNonNull(bytes, "bytes");
        // A null array stays null and grants nothing, while an empty array becomes an empty
        // string.
        String granted = null;
        if (capabilities != null) {
            StringBuilder sb = new StringBuilder();
            // A newline goes before every name but the first, so {"a", "b"} becomes "a\nb".
            for (String capability : capabilities) sb.append(sb.length() == 0 ? "" : "\n").append(capability);
            granted = sb.toString();
        }
        // The constructor takes ownership of the handle nParse returns. Only close frees it, so
        // the caller has to close the asset.
        return new CosmeticAsset(nParse(bytes, mode, identity, granted));
    }

    public int status() {
        return status;
    }

    /** {@code true} when the status is asset or draft. */
    public boolean loaded() {
        return status == STATUS_ASSET || status == STATUS_DRAFT;
    }

    /** Issues as JSON. */
    public String issuesJson() {
        // The read lock is taken before handle() so that close cannot free the handle between the
        // closed check and the native call. Every query below uses the same order.
        lock.readLock().lock();
        try {
            return nIssuesJson(handle());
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
     * Fill {@code info[0..2]} = {width, height, indexed} for a texture.
     */
    public int textureInfo(int index, int[] info) {
        lock.readLock().lock();
        try {
            return nTextureInfo(handle(), index, info);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Resolve a texture's RGBA pixels into the caller's buffer.
     *
     * @param colorway colorway id, or {@link #NO_COLORWAY}
     * @param customSlots custom slot ids, paired index-wise with {@code customRgb}; {@code null} or
     *     empty for none
     */
    public int resolveTexture(int index, int colorway, int[] customSlots, int[] customRgb, int[] size, byte[] rgbaOut) {
        // The check runs before locking, so a mismatch throws without touching the native asset.
        checkCustom(customSlots, customRgb);
        lock.readLock().lock();
        try {
            return nResolveTexture(handle(), index, colorway, customSlots, customRgb, size, rgbaOut);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Cache key for the resolve inputs. */
    public long textureKey(int index, int colorway, int[] customSlots, int[] customRgb) {
        // This is the same check as resolveTexture, so the key and the resolve reject the same
        // mismatched slot and color arrays in Java.
        checkCustom(customSlots, customRgb);
        lock.readLock().lock();
        try {
            return nTextureKey(handle(), index, colorway, customSlots, customRgb);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int effectTextureCount() {
        lock.readLock().lock();
        try {
            return nEffectTextureCount(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    public int effectTextureInfo(int index, int[] info) {
        lock.readLock().lock();
        try {
            return nEffectTextureInfo(handle(), index, info);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int effectTexture(int index, byte[] rgbaOut) {
        lock.readLock().lock();
        try {
            return nEffectTexture(handle(), index, rgbaOut);
        } finally {
            lock.readLock().unlock();
        }
    }

    public int soundCount() {
        lock.readLock().lock();
        try {
            return nSoundCount(handle());
        } finally {
            lock.readLock().unlock();
        }
    }

    public byte[] sound(int index) {
        lock.readLock().lock();
        try {
            return nSound(handle(), index);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public void close() {
        // The exclusive lock waits for every running query to finish before the handle is freed.
        lock.writeLock().lock();
        try {
            // The zero check makes a second close do nothing instead of freeing the same handle
            // twice.
            if (handle != 0) nFree(handle);
            handle = 0;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The live native handle; throws once closed. */
    long handle() {
        // Every query here calls this while holding the read lock, so the closed check and the
        // native call see the same handle value.
        if (handle == 0) throw new IllegalStateException("cosmetic asset is closed");
        return handle;
    }

    private static void checkCustom(int[] customSlots, int[] customRgb) {
        // A null array counts as length zero, so null and empty are treated the same. For example,
        // two slots with one color throw "2 custom slots for 1 colors".
        int slots = customSlots == null ? 0 : customSlots.length;
        int rgb = customRgb == null ? 0 : customRgb.length;
        if (slots != rgb) {
            throw new IllegalArgumentException(slots + " custom slots for " + rgb + " colors");
        }
    }

    private static native long nParse(byte[] bytes, int mode, long identity, String capabilities);

    private static native void nFree(long handle);

    private static native int nStatus(long handle);

    private static native String nIssuesJson(long handle);

    private static native String nAnalyzeJson(long handle);

    private static native String nMetaJson(long handle);

    private static native int nTextureCount(long handle);

    private static native int nTextureInfo(long handle, int index, int[] info);

    private static native int nResolveTexture(long handle, int index, int colorway, int[] customSlots, int[] customRgb, int[] size, byte[] rgbaOut);

    private static native long nTextureKey(long handle, int index, int colorway, int[] customSlots, int[] customRgb);

    private static native int nEffectTextureCount(long handle);

    private static native int nEffectTextureInfo(long handle, int index, int[] info);

    private static native int nEffectTexture(long handle, int index, byte[] rgbaOut);

    private static native int nSoundCount(long handle);

    private static native byte[] nSound(long handle, int index);
}
