/*
 * Wraps a native nameplate engine behind one long handle, exposed through synchronized methods and
 * many int offsets that the host uses to read and write flat arrays. A typical flow creates the
 * engine and adds assets and vanilla textures. Each frame, the host sizes the int output with
 * neededWords, then calls frame with per-wearer tags, signals, glyphs and colors, and reads the
 * fixed-stride records back out of out. Every int result that passes through check turns a
 * negative value into an exception, and handle() rejects calls after close. Parked fallback jobs
 * either run inside the engine through runFallbacks or go to the host as Fallback objects, which
 * finishFallback takes back.
 */
package org.melmevik.plusrenderer;

/**
 * A renderer's nameplate store: every worn nameplate's persistent state plus the rules
 * that animate it. The host does the rendering; this engine issues the draw records.
 *
 * <p>One synchronous call, {@link #frame}, advances the given wearers and fills the
 * output buffers with this frame's records.
 *
 * <p>Threading: every method takes the object's monitor.
 *
 * <p>Failure model: a native call reporting an error throws; {@code -2} maps to
 * {@link IllegalStateException}, any other negative result to
 * {@link IllegalArgumentException}.
 */
public final class Nameplates implements AutoCloseable {

    /**
     * Number of signal lanes, so lane indices run from 0 to 22.
     */
    public static final int SIGNAL_COUNT = 23;

    // ---- frame output: i32 tag record, TAG_INTS ints per tag ----
    public static final int TAG_INTS = 24;

    /**
     * Field indices inside one tag record: field f of tag t sits at t * TAG_INTS + f from the
     * start of the records, and indices 0 to 23 fill the 24-int stride exactly.
     */
    public static final int TAG_ASSET = 0;
    public static final int TAG_VARIANT = 1;
    public static final int TAG_FLAGS = 2;
    public static final int TAG_DETAIL = 3;
    public static final int TAG_LINE_COUNT = 4;
    public static final int TAG_NAME_LINE = 5;
    public static final int TAG_ALIGN = 6;
    public static final int TAG_NAME_X = 7;
    public static final int TAG_NAME_WIDTH = 8;
    public static final int TAG_PREFIX_WIDTH = 9;
    public static final int TAG_LINE_WIDTH_0 = 10;
    public static final int TAG_LINE_WIDTH_1 = 11;
    public static final int TAG_LINE_WIDTH_2 = 12;
    public static final int TAG_BG_X0 = 13;
    public static final int TAG_BG_Y0 = 14;
    public static final int TAG_BG_X1 = 15;
    public static final int TAG_BG_Y1 = 16;
    public static final int TAG_EXTERNAL_COLOR = 17;
    public static final int TAG_SNEAK_ALPHA = 18;
    public static final int TAG_GLYPH_OFFSET = 19;
    public static final int TAG_GLYPH_COUNT = 20;
    public static final int TAG_COLOR_OFFSET = 21;
    public static final int TAG_COLOR_COUNT = 22;
    public static final int TAG_RESERVED = 23;

    /**
     * Each flag is a distinct bit, so a TAG_FLAGS word combines them with OR; for example, 1 | 2 |
     * 64 = 67 means display, own and badge, and (67 & FLAG_BADGE) != 0 tests one of them.
     */
    public static final int FLAG_DISPLAY = 1;
    public static final int FLAG_OWN = 2;
    public static final int FLAG_ANIMATED_NAMES_OFF = 4;
    public static final int FLAG_EFFECTS_CPU = 8;
    public static final int FLAG_EFFECTS_OFF = 16;
    public static final int FLAG_EXTERNAL_COLOR = 32;
    public static final int FLAG_BADGE = 64;

    // ---- frame input: f32 glyphs -> (x, width) ----
    public static final int GLYPH_FLOATS = 2;
    /**
     * Glyph i keeps its x at glyphs[i * 2] and its width at glyphs[i * 2 + 1]; glyph 3, for
     * example, uses floats 6 and 7.
     */
    public static final int GLYPH_X = 0;
    public static final int GLYPH_WIDTH = 1;

    // ---- signals, SIGNAL_FLOATS f32 per wearer ----
    public static final int SIGNAL_FLOATS = 24;
    /**
     * With a stride of 24 floats and 23 lanes, wearer w's lanes sit at w * 24 + 0 to w * 24 + 22,
     * and slot w * 24 + 23 is the events float that follows them.
     */
    public static final int SIGNAL_EVENTS = 23;

    // ---- out buffer header ----
    public static final int OUT_TAGS = 0;
    /**
     * The header words sit at out[0] to out[2], and OUT_HEADER equals their count, so out[3] is
     * the first word after the header.
     */
    public static final int OUT_WORDS = 1;
    public static final int OUT_STRIP_LAYOUT = 2;
    public static final int OUT_HEADER = 3;

    // ---- the strip layout directory ----
    public static final int DIR_WORDS = 3;
    /**
     * Directory entry i keeps its offset at i * 3, its length at i * 3 + 1 and its status at i * 3
     * + 2.
     */
    public static final int DIR_OFFSET = 0;
    public static final int DIR_LEN = 1;
    public static final int DIR_STATUS = 2;

    /** Directory entry statuses. */
    public static final int STATUS_OK = 0;
    /**
     * These values go in an entry's DIR_STATUS word, and only STATUS_OK is zero.
     */
    public static final int STATUS_VANILLA = 1;
    public static final int STATUS_UNKNOWN_ASSET = 2;
    public static final int STATUS_BAD_ROW = 3;
    public static final int STATUS_DISABLED = 4;
    public static final int STATUS_NO_ROOM = 5;

    // ---- the head record ----
    public static final int TAG_HEAD = 8;

    /**
     * HEAD_* indices 0 to 7 fill the TAG_HEAD stride of 8 words exactly.
     */
    public static final int HEAD_PLATE_DX = 0;
    public static final int HEAD_PLATE_DY = 1;
    public static final int HEAD_OWNS_BACKGROUND = 2;
    public static final int HEAD_TEXT_MODE = 3;
    public static final int HEAD_OPS = 4;
    public static final int HEAD_MATERIALS = 5;
    public static final int HEAD_MATERIAL_WORDS = 6;
    public static final int HEAD_EVENTS = 7;

    public static final int TEXT_MODE_VANILLA = 0;
    public static final int TEXT_MODE_MOTION = 1;
    public static final int TEXT_MODE_OWNED = 2;

    /** One op: 8 u32, dispatched by kind. */
    public static final int OP_WORDS = 8;

    /**
     * Word w of op i sits at i * OP_WORDS + w, and indices 0 to 7 cover all eight words.
     */
    public static final int OP_X0 = 0;
    public static final int OP_Y0 = 1;
    public static final int OP_X1 = 2;
    public static final int OP_Y1 = 3;
    public static final int OP_ARGB = 4;
    public static final int OP_BAND_LAYER_KIND = 5;

    /** Low 16 bits plus the AUX_AXIS_Y, AUX_MIRROR and AUX_ADDITIVE flags. */
    public static final int OP_AUX0 = 6;
    public static final int OP_AUX1 = 7;

    public static final int OP_KIND_RECT = 0;
    public static final int OP_KIND_STRIP = 1;
    public static final int OP_KIND_IMAGE = 2;

    /**
     * The low 16 bits carry a value and bits 16 to 18 are flags; for example, 5 | AUX_MIRROR gives
     * 0x20005, masking with AUX_LOW gives back 5, and (0x20005 & AUX_MIRROR) != 0 tests the flag.
     */
    public static final int AUX_LOW = 0xffff;
    public static final int AUX_AXIS_Y = 1 << 16;
    public static final int AUX_MIRROR = 1 << 17;
    public static final int AUX_ADDITIVE = 1 << 18;

    public static final int BAND_BEHIND = 0;
    public static final int BAND_BACKGROUND = 1;
    public static final int BAND_OVER_BACKGROUND = 2;
    public static final int BAND_OVER_TEXT = 3;
    public static final int BAND_BADGE = 4;

    // ---- materials ----
    public static final int MAT_SHADER = 0;
    public static final int MAT_BAND_LAYER = 1;
    public static final int MAT_RUN = 2;
    public static final int MAT_AREA_X0 = 3;
    public static final int MAT_AREA_Y0 = 4;
    public static final int MAT_AREA_X1 = 5;
    public static final int MAT_AREA_Y1 = 6;
    public static final int MAT_CLIP_COUNT = 7;
    public static final int MAT_UNIFORM_WORDS = 8;
    /**
     * The fixed part of a material holds words 0 to 8, ending with the uniform-word count at index
     * 8, so it comes to 9 words.
     */
    public static final int MAT_FIXED = MAT_UNIFORM_WORDS + 1;

    public static final int CLIP_WORDS = 4;

    public static final int MAT_MIRRORED = 1 << 16;
    /**
     * Opacity takes the top byte, so (word >>> 24) yields 0 to 255, while MAT_MIRRORED sits at bit
     * 16, below it.
     */
    public static final int MAT_OPACITY_SHIFT = 24;

    // ---- custom-texture text plan ----
    public static final int TEXT_COLOR = 0;
    public static final int TEXT_SHADOW = 1;
    public static final int TEXT_SHADOW_USE = 2;
    public static final int TEXT_OUTLINE = 3;
    public static final int TEXT_LETTER_COUNT = 4;
    /**
     * The fixed text-plan words are indices 0 to 4, five in all.
     */
    public static final int TEXT_FIXED = 5;

    public static final int SHADOW_LEAVE = 0;
    public static final int SHADOW_REMOVE = 1;
    public static final int SHADOW_ALWAYS = 2;
    public static final int SHADOW_WITH_DROP = 3;

    // ---- letter ops, u32 per letter ----
    public static final int LETTER_WORDS = 7;
    /**
     * Word w of letter i sits at i * 7 + w, with indices 0 to 6.
     */
    public static final int LETTER_DX = 0;
    public static final int LETTER_DY = 1;
    public static final int LETTER_ARGB = 2;
    public static final int LETTER_SHADOW = 3;
    public static final int LETTER_OPACITY = 4;
    public static final int LETTER_SCALE_ROT = 5;
    public static final int LETTER_OUTLINE = 6;

    public static final int BADGE_WORDS = 5;
    /**
     * Badge fields 0 to 4 fill BADGE_WORDS.
     */
    public static final int BADGE_X = 0;
    public static final int BADGE_Y = 1;
    public static final int BADGE_OPACITY = 2;
    public static final int BADGE_TINT = 3;
    /** Decoration kind shifted by DECORATION_KIND_SHIFT. */
    public static final int BADGE_DECORATION = 4;

    public static final int DECORATION_NONE = 0;
    public static final int DECORATION_SHADOW = 1;
    public static final int DECORATION_OUTLINE = 2;
    /**
     * The decoration kind goes in the top byte of BADGE_DECORATION; DECORATION_OUTLINE << 24, for
     * example, is 0x02000000, and (word >>> 24) reads it back.
     */
    public static final int DECORATION_KIND_SHIFT = 24;

    // ---- events the host logs ----
    public static final int EVENT_WORDS = 2;
    /**
     * Event i keeps its code at i * 2 and its layer at i * 2 + 1.
     */
    public static final int EVENT_CODE = 0;
    public static final int EVENT_LAYER = 1;

    public static final int EVENT_LAYER_DISABLED = 1;
    public static final int EVENT_MOLANG_OVER_BUDGET = 2;
    public static final int EVENT_ASSET_DISABLED = 3;

    /**
     * Non-layer targets are -1 or start at MAX_LAYERS (32), just past layer indices 0 to 31, so
     * they never equal a layer index.
     */
    public static final int EVENT_TARGET_TAG = -1;
    public static final int EVENT_TARGET_PALETTE = 32;
    public static final int EVENT_TARGET_LETTERS = 33;
    public static final int EVENT_TARGET_BADGE = 34;
    public static final int EVENT_TARGET_PLATE = 35;

    // ---- the engine limits ----
    public static final int MAX_LAYERS = 32;
    public static final int MAX_LETTERS = 24;
    public static final int MAX_LINES = 3;
    /**
     * 8 * 64 = 512 tones.
     */
    public static final int PALETTE_TONES = 8 * 64;
    public static final int GLYPH_HEIGHT = 8;
    /**
     * Lines start 10 pixels apart and each is 8 high, leaving a 2-pixel gap; three lines span 2 *
     * 10 + 8 = 28 pixels.
     */
    public static final int LINE_PITCH = 10;
    public static final int BADGE_WIDTH = 9;
    public static final int BADGE_HEIGHT = 8;
    /**
     * The advance exceeds BADGE_WIDTH by 2, so each badge is followed by a 2-pixel gap.
     */
    public static final int BADGE_ADVANCE = 11;

    // ---- the staged uniform floats ----
    public static final int UNIFORM_LANES = 16;
    public static final int UNIFORM_ATLAS = 28;
    public static final int UNIFORM_TONES = 44;

    // ---- the owned-line scratch raster ----
    public static final int RASTER_INFO_WIDTH = 0;
    public static final int RASTER_INFO_HEIGHT = 1;
    public static final int RASTER_INFO_X = 2;
    public static final int RASTER_INFO_Y = 3;
    public static final int RASTER_INFO_PLATE_DX = 4;
    public static final int RASTER_INFO_PLATE_DY = 5;
    public static final int RASTER_INFO_BADGE_SHOWN = 6;
    public static final int RASTER_INFO_BADGE_X = 7;
    public static final int RASTER_INFO_BADGE_Y = 8;
    public static final int RASTER_INFO_BADGE_OPACITY = 9;
    public static final int RASTER_INFO_TEXT_MODE = 10;
    public static final int RASTER_INFO_LETTER_COUNT = 11;
    /** Owned letters start here. */
    public static final int RASTER_INFO_LETTERS = 12;
    /**
     * The 180 words are 12 fixed words plus MAX_LETTERS * LETTER_WORDS = 24 * 7 = 168 letter
     * words.
     */
    public static final int RASTER_INFO_WORDS = 180;

    // ---- the motion tiers the host selects ----
    public static final int MOTION_FULL = 0;
    public static final int MOTION_REDUCED = 1;
    public static final int MOTION_OFF = 2;

    // ---- the set detail levels (TAG_DETAIL) ----
    public static final int DETAIL_FULL = 0;
    public static final int DETAIL_REDUCED = 1;
    public static final int DETAIL_MINIMAL = 2;

    // ---- the plate's text alignment ----
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_CENTER = 2;

    static {
        // Forces Renderer's class to load and initialize through this class loader before any
        // native method here can run, and reports a missing class as NoClassDefFoundError.
        try {
            Class.forName(Renderer.class.getName(), true, Nameplates.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Non-zero while open; close sets it to 0, and handle() then rejects every further call.
     */
    private long handle;

    public Nameplates() {
        handle = nCreate();
    }

    /**
     * Adopt a {@link NameplateAsset} and get its id.
     */
    public synchronized int addAsset(NameplateAsset asset) {
        // handle() runs before the asset lock is taken, so a closed engine throws without touching
        // the asset; the read lock holds off any writer on the asset while the engine adopts it.
        long h = handle();
        asset.lock.readLock().lock();
        try {
            return check(nAddAsset(h, asset.handle()));
        } finally {
            asset.lock.readLock().unlock();
        }
    }

    /**
     * Removes an asset by id.
     */
    public synchronized void removeAsset(int id) {
        // The native call returns nothing, so this is the one mutator that never throws after the
        // closed check.
        nRemoveAsset(handle(), id);
    }

    /**
     * Select the motion tier.
     */
    public synchronized void setMotion(int motion) {
        check(nSetMotion(handle(), motion));
    }

    /**
     * Cache an RGBA vanilla texture under {@code id}.
     */
    public synchronized void setVanillaTexture(String id, int width, int height, byte[] rgba) {
        // A null id is rejected in Java, before the native string is read.
        if (id == null) {
            throw new NullPointerException("id");
        }
        check(nSetVanillaTexture(handle(), id, width, height, rgba));
    }

    /**
     * The number of output words a {@link #frame} over these tags needs.
     */
    public synchronized int neededWords(int[] tags, int count) {
        // The result is meant to size out for a later frame over the same tags and count.
        return check(nNeededWords(handle(), tags, count));
    }

    /**
     * Advance {@code count} wearers and write this frame's records into {@code out}.
     */
    public synchronized int frame(double clock, long[] wearers, int count, int[] tags, float[] signals, float[] glyphs,
            int[] colors, int[] out) {
        // Any negative native result throws through check; otherwise the non-negative count is
        // returned unchanged.
        return check(nFrame(handle(), clock, wearers, count, tags, signals, glyphs, colors, out));
    }

    /**
     * Forget a wearer. Returns whether it was known.
     */
    public synchronized boolean forgetWearer(long wearer) {
        // The result is a plain boolean, so it is not passed through check.
        return nForgetWearer(handle(), wearer);
    }

    /**
     * Write a value into a wearer's signal lane.
     */
    public synchronized void setSignalOverride(long wearer, int signal, float value) {
        check(nSetSignalOverride(handle(), wearer, signal, value));
    }

    /**
     * Install custom colors for a wearer's asset: {@code slots} paired with {@code rgb}.
     */
    public synchronized void setCustomColors(long wearer, int asset, int[] slots, int[] rgb) {
        // Both arrays are null-checked here in Java; pairing slots with rgb is left to the native
        // side.
        if (slots == null) {
            throw new NullPointerException("slots");
        }
        if (rgb == null) {
            throw new NullPointerException("rgb");
        }
        check(nSetCustomColors(handle(), wearer, asset, slots, rgb));
    }

    /**
     * Release one wearer's custom colors for an asset.
     */
    public synchronized boolean clearCustomColors(long wearer, int asset) {
        return nClearCustomColors(handle(), wearer, asset);
    }

    /**
     * Fire a one-shot on a wearer's asset. Returns whether it fired.
     */
    public synchronized boolean fire(long wearer, int asset, int oneShot) {
        // Errors throw through check, and any positive result counts as fired.
        return check(nFire(handle(), wearer, asset, oneShot)) != 0;
    }

    public synchronized int stripLayout() {
        // The raw native value is returned without check, so a negative value would reach the
        // caller.
        return nStripLayout(handle());
    }

    /**
     * Copy a strip region's texels into {@code out}.
     */
    public synchronized int stripTexels(int id, int[] out) {
        return check(nStripTexels(handle(), id, out));
    }

    public synchronized int wearerCount() {
        return nWearerCount(handle());
    }

    /**
     * Bytes the wearers currently cost in engine memory.
     */
    public synchronized int wearerBytes() {
        return nWearerBytes(handle());
    }

    /**
     * Parked fallback entries waiting to run.
     */
    public synchronized int pendingFallbacks() {
        return nPendingFallbacks(handle());
    }

    /**
     * Run parked fallbacks, at most {@code limit}.
     */
    public synchronized int runFallbacks(int limit) {
        return check(nRunFallbacks(handle(), limit));
    }

    /**
     * Hand out the next parked fallback, to be returned with {@link #finishFallback};
     * {@code null} once none remain.
     */
    public synchronized Fallback takeFallback() {
        // A job value of 0 means nothing is parked, which is turned into null instead of an empty
        // Fallback.
        long job = nTakeFallback(handle());
        return job == 0 ? null : new Fallback(job);
    }

    public synchronized boolean finishFallback(Fallback fallback) {
        // handle() is evaluated first, so a closed engine throws before the Fallback is emptied.
        // release() then zeroes the Fallback, so neither its run nor its close can use the job
        // afterwards. An already released Fallback yields 0 and returns false without a native
        // call, and only a native result of exactly 1 gives true.
        long handle = handle(), job = fallback.release();
        return job != 0 && check(nFinishFallback(handle, job)) == 1;
    }

    /**
     * Test hook: make the next frame fail.
     */
    synchronized void faultNextFrame() {
        nFault(handle());
    }

    @Override
    public synchronized void close() {
        // close is idempotent: the second call finds 0 and skips nFree.
        if (handle != 0) {
            nFree(handle);
        }
        handle = 0;
    }

    private long handle() {
        // A single guard that all public methods share; it throws instead of passing a freed or
        // zero handle to native code.
        if (handle == 0) {
            throw new IllegalStateException("nameplates are closed");
        }
        return handle;
    }

    private int check(int result) {
        // For example, a result of -2 throws IllegalStateException, -1 throws
        // IllegalArgumentException, and 0 or any positive value is returned as is; both exceptions
        // carry the engine's error text.
        if (result == -2) {
            throw new IllegalStateException(nError(handle));
        } else if (result < 0) {
            throw new IllegalArgumentException(nError(handle));
        }
        return result;
    }

    private static native long nCreate();

    private static native void nFree(long handle);

    private static native String nError(long handle);

    private static native int nAddAsset(long handle, long asset);

    private static native void nRemoveAsset(long handle, int id);

    private static native int nSetMotion(long handle, int motion);

    private static native int nSetVanillaTexture(long handle, String id, int width, int height, byte[] rgba);

    private static native int nNeededWords(long handle, int[] tags, int count);

    private static native int nFrame(
        long handle,
        double clock,
        long[] wearers,
        int count,
        int[] tags,
        float[] signals,
        float[] glyphs,
        int[] colors,
        int[] out
    );

    private static native void nFault(long handle);

    private static native boolean nForgetWearer(long handle, long wearer);

    private static native int nSetSignalOverride(long handle, long wearer, int signal, float value);

    private static native int nSetCustomColors(long handle, long wearer, int asset, int[] slots, int[] rgb);

    private static native boolean nClearCustomColors(long handle, long wearer, int asset);

    private static native int nFire(long handle, long wearer, int asset, int oneShot);

    private static native int nStripLayout(long handle);

    private static native int nStripTexels(long handle, int id, int[] out);

    private static native int nWearerCount(long handle);

    private static native int nWearerBytes(long handle);

    private static native int nPendingFallbacks(long handle);

    private static native int nRunFallbacks(long handle, int limit);

    private static native long nTakeFallback(long handle);

    private static native boolean nRunFallback(long job);

    private static native int nFinishFallback(long handle, long job);

    private static native void nFreeFallback(long job);

    /**
     * One parked fallback job, handed to the host to run.
     */
    public static final class Fallback implements AutoCloseable {
        private long handle;

        /**
         * Only takeFallback creates these, always with a non-zero job.
         */
        private Fallback(long handle) {
            this.handle = handle;
        }

        public synchronized void run() {
            // A handle of 0 means finishFallback or close has already taken the job.
            if (handle == 0) {
                throw new IllegalStateException("fallback already finished or closed");
            }
            nRunFallback(handle);
        }

        private synchronized long release() {
            // Swaps the job out under the monitor, so run and a concurrent release never see the
            // same non-zero job half-taken.
            long job = handle;
            handle = 0;
            return job;
        }

        @Override
        public void close() {
            // Frees the job only if it is still held; after finishFallback, or a second close, it
            // does nothing.
            long job = release();
            if (job != 0) {
                nFreeFallback(job);
            }
        }
    }
}
