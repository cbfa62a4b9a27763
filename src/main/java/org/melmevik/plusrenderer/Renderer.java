/*
 * Wraps a native animation and rendering core behind a Java object that owns one native handle. A
 * static initializer extracts the platform's library from the classpath into a directory named by
 * its checksum and loads it. The constructor then creates the handle and close frees it. Every
 * instance method is synchronized and reaches the core through handle(), so calls on one renderer
 * run one at a time and any call after close throws IllegalStateException. Callers load content
 * into one of SLOTS slots, step time through pose, frame, frameWearers or build, and read the
 * resulting arrays back through the getters. Native int results pass through check, checkFrame or
 * failed, which turn negative codes into exceptions, and the many constants give the offsets of
 * the flat input and output buffers.
 */
package org.melmevik.plusrenderer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.CRC32;

/**
 * Java binding to the plusrenderer native core. Methods taking a clock come as an f32 overload
 * and as f64 and long overloads, which hand the clock to the core as a double.
 */
public final class Renderer implements AutoCloseable {
    /** Geometry space: the core's model space. */
    public static final int CORE_SPACE = 0;

    /** Geometry space: Java model space. */
    public static final int JAVA_MODEL_SPACE = 1;

    /** Part kinds, as passed to {@link #bundlePart}. */
    public static final int GEOMETRY = 0, ANIMATION = 1, TEXTURE = 2, SHEET = 3;

    /** Elytra poses for {@link #setElytraPose}. */
    public static final int ELYTRA_STANDING = 0, ELYTRA_CROUCHING = 1, ELYTRA_FLYING = 2;

    /** Number of slots. */
    public static final int SLOTS = 256;
    /** Number of input signals per wearer. */
    public static final int SIGNAL_COUNT = 23;
    /** Floats per game part input. */
    public static final int PART_FLOATS = 12;

    /** Animation detail levels. */
    public static final int DETAIL_FULL = 0, DETAIL_REDUCED = 1, DETAIL_MINIMAL = 2;

    /** Motion levels for {@link #setMotion}. */
    public static final int MOTION_FULL = 0, MOTION_REDUCED = 1, MOTION_OFF = 2;

    /** Physics modes for {@link #setPhysics}. */
    public static final int PHYSICS_ON = 0, PHYSICS_OWN = 1, PHYSICS_OFF = 2;

    /** Event bits. */
    public static final int EVENT_HURT = 1, EVENT_ATTACK_SWING = 2, EVENT_DEATH = 4,
            EVENT_RESPAWN = 8, EVENT_DIMENSION_CHANGE = 16, EVENT_SLEEP = 32, EVENT_JUMP = 64,
            EVENT_EQUIP = 128;

    /** Wearer key for the previewer. */
    public static final long PREVIEW_WEARER = -1L;

    /** Ints per {@link #effectEvents} entry. */
    public static final int EFFECT_EVENT_INTS = 6;

    /** Effect event kinds. */
    public static final int EFFECT_PARTICLE = 0, EFFECT_SOUND = 1, EFFECT_VANILLA_PARTICLE = 2;

    /** Floats per {@link #effectEventFloats} entry. */
    public static final int EFFECT_EVENT_FLOATS = 5;

    /** Marks an effect event with no controller. */
    public static final int EFFECT_NO_CONTROLLER = -1;

    /** What raised an effect event: a keyframe ... */
    public static final int SOURCE_KEYFRAME = 0;
    /** ... a reaction ... */
    public static final int SOURCE_REACTION = 1;
    /** ... or an event. */
    public static final int SOURCE_EVENT = 2;

    /** Seconds an event effect lasts. */
    public static final float EVENT_EFFECT_SECONDS = 3.0f;

    /** Lifetime of an effect particle, in seconds. */
    public static final float EFFECT_PARTICLE_LIFE_SECONDS = 3.1f;

    /** Rig families for {@link #setRig}. */
    public static final int RIG_PLAYER = 0, RIG_ACTOR = 2, RIG_BOAT = 3, RIG_MINECART = 4,
            RIG_HORSE = 5;

    /** Per-wearer section sizes, in floats. */
    public static final int ROOT_FLOATS = 12;
    /**
     * Each section size matches its offsets below: PLAY_FLOATS 2 covers PLAY_CLIP 0 and PLAY_AGE
     * 1, and ROLE_FLOATS 5 covers ROLE_INDEX 0 through ROLE_YAW 4.
     */
    public static final int PLAY_FLOATS = 2;
    public static final int ROLE_FLOATS = 5;
    public static final int HOLD_FLOATS = 1;
    public static final int LOCATOR_FLOATS = 12;
    public static final int COLORWAY_FLOATS = 1;
    /** Floats per part delta in the shaped output, and the values among them. */
    public static final int PART_DELTA_FLOATS = 10;
    /**
     * A part delta takes 10 floats in the shaped output but holds 9 values, the same count that
     * partDelta(int, String, float[]) demands of its out array.
     */
    public static final int PART_DELTA_VALUES = 9;
    /** Colorway value for none. */
    public static final float NO_COLORWAY = -1.0f;
    /** Sections of a shaped frame. */
    public static final int SECTION_PARTS = 0, SECTION_QUERIES = 1, SECTION_ROOT = 2,
            SECTION_VARIABLES = 3, SECTION_PLAY = 4, SECTION_ROLE = 5, SECTION_COLORWAY = 6,
            SECTION_PART_DELTAS = 7, SECTION_HOLD = 8, SECTION_INTS = 9;
    /** Fields of the input layout. */
    public static final int INPUT_SIGNALS_AT = 0, INPUT_EVENTS_AT = 1, INPUT_DETAIL_AT = 2,
            INPUT_ROOT_AT = 3, INPUT_VARIABLES_AT = 4, INPUT_PLAY_AT = 5, INPUT_ROLE_AT = 6,
            INPUT_STRIDE = 7, INPUT_HOLD_AT = 8, INPUT_LAYOUT_INTS = 9;
    /** Fields of the output layout. */
    public static final int LAYOUT_BONES = 0, LAYOUT_RUNS = 1, LAYOUT_LOCATORS = 2,
            LAYOUT_COLORWAY = 3, LAYOUT_PART_DELTAS = 4, LAYOUT_RUNS_AT = 5, LAYOUT_LOCATORS_AT = 6,
            LAYOUT_COLORWAY_AT = 7, LAYOUT_PART_DELTAS_AT = 8, LAYOUT_STRIDE = 9, LAYOUT_EMOTE = 10,
            LAYOUT_EMOTE_AT = 11, LAYOUT_INTS = 12;
    /** Emote status floats per wearer. */
    public static final int EMOTE_STATUS_FLOATS = 1;
    /** Emote status bits. */
    public static final int EMOTE_POSING       = 1 << 0;
    /**
     * The status bits are distinct powers of two, so one status holds several at once; posing and
     * held together give 1 | 4096 = 4097, and each bit is tested with a bitwise and.
     */
    public static final int EMOTE_ENDED        = 1 << 1;
    public static final int EMOTE_CANCEL       = 1 << 2;
    public static final int EMOTE_STOPPING     = 1 << 3;
    /** Which input cancelled the emote, one bit each. */
    public static final int EMOTE_CANCEL_WALKING = 1 << 4;
    /**
     * The cancel reasons take bits 4 through 11, one per input, above the state bits 0 to 3, so a
     * status can say both that the emote was cancelled and which input did it.
     */
    public static final int EMOTE_CANCEL_SPRINTING = 1 << 5;
    public static final int EMOTE_CANCEL_CROUCHING = 1 << 6;
    public static final int EMOTE_CANCEL_FALLING = 1 << 7;
    public static final int EMOTE_CANCEL_ELYTRA_FLYING = 1 << 8;
    public static final int EMOTE_CANCEL_SWIMMING = 1 << 9;
    public static final int EMOTE_CANCEL_SLEEPING = 1 << 10;
    public static final int EMOTE_CANCEL_SWINGING = 1 << 11;
    /**
     * Bit 12 sits just above the last cancel reason, so it never overlaps a cancel bit.
     */
    public static final int EMOTE_HELD         = 1 << 12;
    /** Offsets in the play section: the clip and its age. */
    public static final int PLAY_CLIP = 0, PLAY_AGE = 1;
    /** Offsets in the role section. */
    public static final int   ROLE_INDEX = 0;
    /**
     * The index comes first and dx, dy, dz and yaw follow at 1 to 4, filling the five floats of
     * ROLE_FLOATS.
     */
    public static final int   ROLE_DX = 1, ROLE_DY = 2, ROLE_DZ = 3, ROLE_YAW = 4;
    /** View input: camera position, right, up, and the origin shift. */
    public static final int VIEW_FLOATS = 12;
    /**
     * The view is four three-float vectors back to back, starting at 0, 3, 6 and 9, which is why
     * VIEW_FLOATS is 12.
     */
    public static final int VIEW_CAMERA = 0, VIEW_RIGHT = 3, VIEW_UP = 6, VIEW_ORIGIN_SHIFT = 9;
    /** Quad stride in floats: texture, blend, color, then four corners of CORNER_FLOATS each, then flags. */
    public static final int QUAD_FLOATS = 27;
    /**
     * Corners start at 6 and take 4 × 5 = 20 floats, ending at 25, so the flags sit at 26 and one
     * quad spans 27 floats; floats 2 to 5 lie between QUAD_COLOR and the first corner.
     */
    public static final int QUAD_TEXTURE = 0, QUAD_BLEND = 1, QUAD_COLOR = 2, QUAD_CORNERS = 6, CORNER_FLOATS = 5;
    /** Offset of the quad's flags. */
    public static final int    QUAD_FLAGS = 26;
    /**
     * The flags float is a bit set, and the emissive flag is bit 0.
     */
    public static final int    QUAD_FLAG_EMISSIVE = 1 << 0;
    /** Blend values: translucent or additive. */
    public static final float  BLEND_ALPHA = 0.0f, BLEND_ADDITIVE = 1.0f;

    static {
        // Runs once when the class initializes, before any native method can be reached, so a
        // missing or unextractable library fails class initialization rather than the first native
        // call.
        load();
    }

    /**
     * Zero means closed; only the constructor and close assign it, and every other reader is a
     * synchronized method or a helper called from one.
     */
    private long handle;

    /**
     * The library is already loaded by the time this runs; nothing in this class but close frees
     * the handle returned by nCreate.
     */
    public Renderer() {
        handle = nCreate();
    }

    /**
     * The native call returns nothing, so only the slot range is validated here and no error code
     * is checked.
     */
    public synchronized void loadPlayer(int slot, boolean slim) {
        nLoadPlayer(handle(), slot(slot), slim);
    }

    /**
     * Any negative code from the core becomes an IllegalArgumentException carrying the core's
     * error text.
     */
    public synchronized void loadCosmetic(int slot, String json, String bodySlot, String anchor, int imageWidth, int imageHeight) {
        check(nLoadCosmetic(handle(), slot(slot), json, bodySlot, anchor, imageWidth, imageHeight));
    }

    /**
     * The core's int comes back as is, with no negative-code check, so callers see any failure
     * value themselves.
     */
    public synchronized int loadCape(int slot, int stillWidth, int stillHeight, int sheetWidth, int sheetHeight, String sheetName) {
        return nLoadCape(handle(), slot(slot), stillWidth, stillHeight, sheetWidth, sheetHeight,
                sheetName);
    }

    /**
     * Same contract as loadCape, with its return value likewise passed through unchecked.
     */
    public synchronized int loadElytra(int slot, int stillWidth, int stillHeight, int sheetWidth, int sheetHeight, String sheetName) {
        return nLoadElytra(handle(), slot(slot), stillWidth, stillHeight, sheetWidth, sheetHeight,
                sheetName);
    }

    public synchronized void loadAnimation(int slot, String json) {
        check(nLoadAnimation(handle(), slot(slot), json));
    }

    /**
     * Loads the controller files behind an animation. {@code names} and {@code files} pair up by
     * index; the files are packed into one array with their sizes alongside.
     */
    public synchronized void loadControllers(int slot, String animationJson, String[] names, byte[][] files, String[] declared) {
        // Validated first so an out-of-range slot throws before any copying; the return value is
        // unused because the local slot is already the checked value.
        slot(slot);
        // names and files must pair one to one; declared is not compared with them and is joined
        // on its own.
        if (names.length != files.length) {
            throw new IllegalArgumentException(names.length + " names for " + files.length + " files");
        }
        // The first pass measures: sizes keeps each file's length so the core can split the packed
        // array back into files.
        int total = 0;
        int[] sizes = new int[files.length];
        for (int i = 0; i < files.length; i += 1) {
            sizes[i] = files[i].length;
            total += sizes[i];
        }
        // The second pass packs the files in order; for files of 3 and 5 bytes, data holds 8
        // bytes, the second file starts at offset 3, and sizes is [3, 5].
        byte[] data = new byte[total];
        int at = 0;
        for (int i = 0; i < files.length; i += 1) {
            System.arraycopy(files[i], 0, data, at, sizes[i]);
            at += sizes[i];
        }
        // Names are joined with newlines, so a name containing a newline would shift the pairing
        // between names and sizes.
        check(nLoadControllers(handle(), slot, animationJson, joined(names), data, sizes, joined(declared)));
    }

    /** Bundles controller files without a renderer. */
    public static int[] bundleControllers(String[] paths) {
        // The paths travel as one newline-separated string, and the int array comes straight back
        // from the core.
        return nBundleControllers(joined(paths));
    }

    /** Fills {@code out} with the last pose's effect events, {@link #EFFECT_EVENT_INTS} ints each. */
    public synchronized int effectEvents(int[] out) {
        // A negative count throws instead of being returned, so callers get only non-negative
        // counts.
        return check(nEffectEvents(handle(), out));
    }

    /** A controller's current state and the seconds spent in it, or null when it has none. */
    public synchronized ControllerState controllerState(int slot, long wearer, int controller) {
        // A one-element array carries the seconds back out of the native call alongside the
        // returned state string.
        float[] seconds = new float[1];
        String state = nControllerState(handle(), slot, wearer, controller, seconds);
        // A null state means the controller has none, and the seconds written to the array are
        // then dropped.
        return state == null ? null : new ControllerState(state, seconds[0]);
    }

    /** As {@link #controllerState(int, long, int)}, writing the seconds into {@code seconds[0]}. */
    public synchronized String controllerState(int slot, long wearer, int controller, float[] seconds) {
        // Rejects a missing or empty array up front so index 0 always exists; slot, wearer and
        // controller go to the core as given in both overloads.
        if (seconds == null || seconds.length < 1) {
            throw new IllegalArgumentException("seconds must hold one float");
        }
        return nControllerState(handle(), slot, wearer, controller, seconds);
    }

    /** A controller's state and the seconds spent in it. */
    public static final class ControllerState {
        /**
         * Built only by controllerState; the package-private constructor keeps other packages from
         * making one.
         */
        public final String state;
        public final float seconds;

        ControllerState(String state, float seconds) {
            this.state = state;
            this.seconds = seconds;
        }
    }

    /**
     * Puts a newline between items and none at either end: ["a", "b"] gives "a\nb", one item gives
     * itself, and an empty array gives an empty string.
     */
    private static String joined(String[] names) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.length; i += 1) {
            out.append(i == 0 ? "" : "\n").append(names[i]);
        }
        return out.toString();
    }

    /** Bundles one part without a renderer. */
    public static int bundlePart(String[] paths, int kind) {
        // Joins the paths with newlines just as joined does; kind goes to the core without being
        // checked against the GEOMETRY to SHEET constants.
        StringBuilder names = new StringBuilder();
        for (String path : paths) {
            names.append(names.length() == 0 ? "" : "\n").append(path);
        }
        return nBundlePart(names.toString(), kind);
    }

    /**
     * Only this overload reaches the core; the float and long overloads widen their clock and
     * delegate here.
     */
    public synchronized void play(int slot, double at) {
        nPlay(handle(), slot(slot), at);
    }

    /**
     * Widening float to double is exact, so the clock value reaches the core unchanged.
     */
    public synchronized void play(int slot, float at) {
        play(slot, (double) at);
    }

    /**
     * A long clock is whole seconds, and values beyond 2^53 round when widened to double.
     */
    public synchronized void play(int slot, long at) {
        play(slot, (double) at);
    }

    public synchronized void stop(int slot) {
        nStop(handle(), slot(slot));
    }

    public synchronized void setElytraPose(int slot, int pose, float fall) {
        nSetElytraPose(handle(), slot(slot), pose, fall);
    }

    public synchronized void setVisible(int slot, boolean visible) {
        nSetVisible(handle(), slot(slot), visible);
    }

    public synchronized void setScale(int slot, float scale) {
        nSetScale(handle(), slot(slot), scale);
    }

    public synchronized void clear(int slot) {
        nClear(handle(), slot(slot));
    }

    public synchronized void setLightLevel(float level) {
        nSetLightLevel(handle(), level);
    }

    /**
     * The f32 clock has its own native entry rather than being widened; failed throws a fixed
     * message on any negative code without consulting nError.
     */
    public synchronized void pose(float seconds) {
        failed(nPose(handle(), seconds));
    }

    /** See {@link #frame(double, float[], int, int, int, float[])}. */
    public synchronized void pose(double seconds) {
        failed(nPoseF64(handle(), seconds));
    }

    /** See {@link #frame(long, float[], int, int, int, float[])}. */
    public synchronized void pose(long seconds) {
        pose((double) seconds);
    }

    /** Drives one game-owned part by name. */
    public synchronized void setGamePart(String name, float restX, float restY, float restZ, float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale) {
        // The twelve floats are four x, y, z triples, rest position, position, rotation and scale,
        // the same count as PART_FLOATS per part in a wearer's input record.
        nSetGamePart(handle(), name, restX, restY, restZ, x, y, z, xRot, yRot, zRot, xScale, yScale, zScale);
    }

    /** Sets one Molang query. */
    public synchronized void setQuery(String name, float value) {
        nSetQuery(handle(), name, value);
    }

    /** Clears the game parts. */
    public synchronized void clearGameParts() {
        nClearGameParts(handle());
    }

    /**
     * Slot and name reach the core as given, and the array it returns is handed back unchanged.
     */
    public synchronized float[] partDelta(int slot, String name) {
        return nPartDelta(handle(), slot, name);
    }

    /** Fills {@code out} with the part's delta; {@code out} must hold 9 floats. */
    public synchronized boolean partDelta(int slot, String name, float[] out) {
        // The name is checked before out, so a null name throws NullPointerException even when out
        // is also unusable.
        Objects.requireNonNull(name, "name");
        // Longer arrays pass this check too.
        if (out == null || out.length < PART_DELTA_VALUES) {
            throw new IllegalArgumentException("out must hold " + PART_DELTA_VALUES + " floats");
        }
        return nPartDeltaInto(handle(), slot, name, out);
    }

    /** Builds the mesh in the given space and keeps it on the renderer. */
    public synchronized int buildMesh(int space) {
        // A negative result throws through failed; otherwise the non-negative count comes back,
        // and the mesh getters below read what this built.
        return failed(nBuildMesh(handle(), space));
    }

    public synchronized float[] meshPositions() {
        return nMeshPositions(handle());
    }

    public synchronized float[] meshNormals() {
        return nMeshNormals(handle());
    }

    public synchronized float[] meshUvs() {
        return nMeshUvs(handle());
    }

    public synchronized byte[] meshGlow() {
        return nMeshGlow(handle());
    }

    public synchronized int[] meshRuns() {
        return nMeshRuns(handle());
    }

    /**
     * partId and queryId return the core's value with no error check.
     */
    public synchronized int partId(String name) {
        return nPartId(handle(), name);
    }

    public synchronized int queryId(String name) {
        return nQueryId(handle(), name);
    }

    /** Builds the skinned mesh for the loaded parts. */
    public synchronized int buildSkin() {
        // As with buildMesh, a negative code throws; the skin getters below read what this builds.
        return failed(nBuildSkin(handle()));
    }

    public synchronized int layout() {
        return nLayout(handle());
    }

    public synchronized int skinBoneCount() {
        return nSkinBoneCount(handle());
    }

    public synchronized float[] skinPositions() {
        return nSkinPositions(handle());
    }

    public synchronized float[] skinNormals() {
        return nSkinNormals(handle());
    }

    public synchronized float[] skinUvs() {
        return nSkinUvs(handle());
    }

    public synchronized byte[] skinGlow() {
        return nSkinGlow(handle());
    }

    public synchronized int[] skinBones() {
        return nSkinBones(handle());
    }

    public synchronized int[] skinRuns() {
        return nSkinRuns(handle());
    }

    /** The f32 clock; the double and long overloads hand the clock to the core as f64. */
    public synchronized int frame(float seconds, float[] input, int partCount, int queryCount, int space, float[] out) {
        // Negative codes throw IllegalArgumentException with the core's message; any other result
        // is returned.
        return check(nFrame(handle(), seconds, input, partCount, queryCount, space, out));
    }

    public synchronized int frame(double seconds, float[] input, int partCount, int queryCount, int space, float[] out) {
        return check(nFrameF64(handle(), seconds, input, partCount, queryCount, space, out));
    }

    /**
     * Delegates through the double overload, so long and double clocks both reach nFrameF64.
     */
    public synchronized int frame(long seconds, float[] input, int partCount, int queryCount, int space, float[] out) {
        return frame((double) seconds, input, partCount, queryCount, space, out);
    }

    /** Floats per wearer input: parts, queries, signals, events and detail. */
    public static int wearerInputStride(int partCount, int queryCount) {
        // A record is parts, then queries, then SIGNAL_COUNT signals, then one events float and
        // one detail float; for 3 parts and 2 queries that is 36 + 2 + 23 + 2 = 63 floats.
        return partCount * PART_FLOATS + queryCount + SIGNAL_COUNT + 2;
    }

    /** Where each input section starts within a wearer record. */
    public static int wearerSignalsOffset(int partCount, int queryCount) {
        // With 3 parts and 2 queries the signals start at 36 + 2 = 38.
        return partCount * PART_FLOATS + queryCount;
    }

    public static int wearerEventsOffset(int partCount, int queryCount) {
        // Signals take 23 floats, so in the same example events follow at 38 + 23 = 61.
        return wearerSignalsOffset(partCount, queryCount) + SIGNAL_COUNT;
    }

    public static int wearerDetailOffset(int partCount, int queryCount) {
        // Detail is the float after events, 62 in the example, which is the last float of the
        // 63-float record.
        return wearerEventsOffset(partCount, queryCount) + 1;
    }

    /** The floats each wearer owns in the shared output buffer. */
    public synchronized int wearerOutputStride() {
        // checkFrame maps -2 to IllegalStateException and any other negative code to
        // IllegalArgumentException, so a negative stride is never returned.
        return checkFrame(nWearerOutputStride(handle()));
    }

    /** Steps and samples many wearers in one call. */
    public synchronized int frameWearers(double clock, long[] wearers, int count, float[] input, int partCount, int queryCount, int space, float[] out) {
        // One wearer's input record is wearerInputStride floats and its share of out is
        // wearerOutputStride floats; count and the arrays reach the core without Java-side checks.
        return checkFrame(nFrameWearers(handle(), clock, wearers, count, input, partCount, queryCount, space, out));
    }

    /** Sets the motion level. */
    public synchronized void setMotion(int motion) {
        // Motion levels and physics modes are checked only by the core, whose negative code throws
        // here.
        check(nSetMotion(handle(), motion));
    }

    /** Sets the physics mode; {@code own} names the wearer {@link #PHYSICS_OWN} refers to. */
    public synchronized void setPhysics(int mode, long own) {
        check(nSetPhysics(handle(), mode, own));
    }

    /** Forgets a wearer. Returns whether there was anything to forget. */
    public synchronized boolean forgetWearer(long wearer) {
        return nForgetWearer(handle(), wearer);
    }

    /**
     * The core's boolean is returned as is, with no error code to inspect.
     */
    public synchronized boolean breakRings(long wearer) {
        return nBreakRings(handle(), wearer);
    }

    /** Overrides a signal for one wearer. */
    public synchronized void setSignalOverride(long wearer, int signal, float value) {
        check(nSetSignalOverride(handle(), wearer, signal, value));
    }

    /** Sets the wearer whose seed another wearer uses. */
    public synchronized void setSeedWearer(long wearer, long seedWearer) {
        // The native call returns nothing, so there is no error path on this side.
        nSetSeedWearer(handle(), wearer, seedWearer);
    }

    public synchronized int wearerCount() {
        return nWearerCount(handle());
    }

    /** Bytes held by wearer state. */
    public synchronized int wearerBytes() {
        return nWearerBytes(handle());
    }

    /** Binds a baked asset to a slot. */
    public synchronized void loadAsset(int slot, CosmeticAsset asset) {
        // handle() is read before locking the asset, so a closed renderer throws without touching
        // the asset lock; during the bind the renderer's monitor and the asset's read lock are
        // both held, in that order.
        long rendererHandle = handle();
        // The read lock covers both asset.handle() and the native call, and finally releases it
        // even when checkFrame throws.
        asset.lock.readLock().lock();
        try {
            checkFrame(nLoadAsset(rendererHandle, slot(slot), asset.handle()));
        } finally {
            asset.lock.readLock().unlock();
        }
    }

    /** Binds a baked emote, with its props in {@code propsSlot} when that is not negative. */
    public synchronized void loadEmote(int slot, int propsSlot, CosmeticAsset asset) {
        // Both slots are validated before any lock is taken; a negative propsSlot skips the check
        // and reaches the core unchanged.
        slot(slot);
        if (propsSlot >= 0) {
            slot(propsSlot);
        }
        long rendererHandle = handle();
        asset.lock.readLock().lock();
        try {
            checkFrame(nLoadEmote(rendererHandle, slot, propsSlot, asset.handle()));
        } finally {
            asset.lock.readLock().unlock();
        }
    }

    /** Steps and samples many wearers with input and output laid out by {@code sections}. */
    public synchronized int frameWearersShaped(double clock, long[] wearers, int count, int[] sections, float[] input, int space, float[] out) {
        return checkFrame(nFrameWearersShaped(handle(), clock, wearers, count, sections, input, space, out));
    }

    /** Reports the shaped output's layout for the given sections. */
    public synchronized int outputLayout(int[] sections, int[] out) {
        // The out array receives the fields indexed by the LAYOUT_ constants, and LAYOUT_INTS is
        // their count, 12.
        return checkFrame(nOutputLayout(handle(), sections, out));
    }

    /** Reports the shaped input's layout for the given sections, without a renderer. */
    public static int inputLayout(int[] sections, int[] out) {
        // Static and handle-free, so a negative result is returned rather than thrown: there is no
        // renderer whose nError could explain it.
        return nInputLayout(sections, out);
    }

    /** The id of one host variable. */
    public synchronized int hostVariableId(String name) {
        Objects.requireNonNull(name, "name");
        // Negative codes throw IllegalArgumentException, so a returned id is never negative.
        return check(nHostVariableId(handle(), name));
    }

    /** The core-side id of a locator. */
    public synchronized int locatorId(String name) {
        Objects.requireNonNull(name, "name");
        // Only -2 is treated as an error here, as IllegalStateException; any other negative value
        // is returned to the caller unchanged.
        int id = nLocatorId(handle(), name);
        if (id == -2) {
            throw new IllegalStateException(nError(handle));
        }
        return id;
    }

    /** Sets one wearer's effect colorway and custom colors; slots and colors pair up by index. */
    public synchronized void setEffectColors(long wearer, int colorway, int[] customSlots, int[] customRgb) {
        // A null array counts as length zero, so two nulls pass and reach the core, while one null
        // beside a non-empty array throws; 2 slots for 3 colors gives "2 custom slots for 3
        // colors".
        int slots = customSlots == null ? 0 : customSlots.length;
        int rgb = customRgb == null ? 0 : customRgb.length;
        if (slots != rgb) {
            throw new IllegalArgumentException(slots + " custom slots for " + rgb + " colors");
        }
        check(nSetEffectColors(handle(), wearer, colorway, customSlots, customRgb));
    }

    /** Fires one named effect on one wearer now. Returns whether it fired. */
    public synchronized boolean fireEffect(long wearer, String name) {
        Objects.requireNonNull(name, "name");
        // Negative codes throw; of the rest only 1 counts as fired, so 0 or any other positive
        // value gives false.
        return check(nFireEffect(handle(), wearer, name)) == 1;
    }

    /** Sets the rig family. */
    public synchronized void setRig(int rig) {
        check(nSetRig(handle(), rig));
    }

    /** Whether there are effects to draw. */
    public synchronized boolean hasEffects() {
        return nHasEffects(handle());
    }

    /**
     * Camera-facing effect geometry. Fills {@code out} with {@link #QUAD_FLOATS} floats per quad,
     * facing the view given in {@code view}.
     */
    public synchronized int effectGeometry(float[] view, float[] out) {
        // The view holds VIEW_FLOATS floats at the VIEW_ offsets; -2 throws IllegalStateException,
        // other negatives throw IllegalArgumentException, and the quad count is returned
        // otherwise.
        return checkFrame(nEffectGeometry(handle(), view, out));
    }

    /** Fills {@code out} with {@link #EFFECT_EVENT_FLOATS} floats per effect event. */
    public synchronized int effectEventFloats(float[] out) {
        return check(nEffectEventFloats(handle(), out));
    }

    /** The number of effect textures. */
    public synchronized int effectTextureCount() {
        return nEffectTextureCount(handle());
    }

    public synchronized String effectTexture(int id, int[] slot) {
        return nEffectTexture(handle(), id, slot);
    }

    /** A seed shared by two wearers for one minute. */
    public static long pairSeed(long first, long second, long minute) {
        return nPairSeed(first, second, minute);
    }

    /** A stable wearer identity for an actor cosmetic slot. */
    public static long actorWearer(long owner, int slot) {
        // The bounds are the SLOTS range, but the check is written out here rather than through
        // slot(), so the message differs.
        if (slot < 0 || slot >= SLOTS) {
            throw new IllegalArgumentException("no actor slot " + slot);
        }
        return nActorWearer(owner, slot);
    }

    /** A stable wearer identity for one event and sequence number. */
    public static long eventWearer(long owner, int event, int seq) {
        // Only event is bounded; owner and seq reach the core unrestricted.
        if (event < 0 || event > 255) {
            throw new IllegalArgumentException("no event " + event);
        }
        return nEventWearer(owner, event, seq);
    }

    /** As above, with a nonce to tell otherwise equal events apart. */
    public static long eventWearer(long owner, int event, int seq, int nonce) {
        if (event < 0 || event > 255) {
            throw new IllegalArgumentException("no event " + event);
        }
        // The nonce form uses nEventKey, a separate native entry from the three-argument overload.
        return nEventKey(owner, event, seq, nonce);
    }

    /** Makes the next frame fault inside the core. */
    synchronized void faultNextFrame() {
        // Package-private, so only code in this package can trigger the fault.
        nFault(handle());
    }

    /** Samples the loaded parts in the given view, f32 clock. */
    public synchronized int build(float yaw, float pitch, float distance, float targetY, float width, float height, float seconds) {
        // The f32 clock has its own native entry; failed throws a fixed message on a negative
        // code.
        return failed(nBuild(handle(), yaw, pitch, distance, targetY, width, height, seconds));
    }

    /** As above with an f64 clock. */
    public synchronized int build(float yaw, float pitch, float distance, float targetY, float width, float height, double seconds) {
        return failed(nBuildF64(handle(), yaw, pitch, distance, targetY, width, height, seconds));
    }

    public synchronized int build(float yaw, float pitch, float distance, float targetY, float width, float height, long seconds) {
        // A long clock widens to double and goes through nBuildF64.
        return build(yaw, pitch, distance, targetY, width, height, (double) seconds);
    }

    /**
     * These getters return whatever arrays the core hands back for the last build.
     */
    public synchronized float[] positions() {
        return nPositions(handle());
    }

    public synchronized float[] uvs() {
        return nUvs(handle());
    }

    public synchronized int[] colors() {
        return nColors(handle());
    }

    public synchronized int[] indices() {
        return nIndices(handle());
    }

    public synchronized int[] runs() {
        return nRuns(handle());
    }

    @Override
    public synchronized void close() {
        // A second close does nothing, because the zero guard skips nFree, and any later call
        // through handle() throws IllegalStateException.
        if (handle != 0) {
            nFree(handle);
        }
        handle = 0;
    }

    private long handle() {
        // Every instance method reaches the core through this, so use after close fails in Java
        // instead of passing a zero handle to native code.
        if (handle == 0) {
            throw new IllegalStateException("renderer is closed");
        }
        return handle;
    }

    private static int slot(int slot) {
        // Returns its argument so it can be used inline; slot 256 throws "no slot 256, the last is
        // 255", and -1 throws in the same way.
        if (slot < 0 || slot >= SLOTS) {
            throw new IllegalArgumentException("no slot " + slot + ", the last is " + (SLOTS - 1));
        }
        return slot;
    }

    private int check(int code) {
        // Any negative code is reported as an argument error; reading the raw field is enough
        // because every caller has already passed handle().
        if (code < 0) {
            throw new IllegalArgumentException(nError(handle));
        }
        return code;
    }

    private int checkFrame(int code) {
        // -2 is singled out as a state error before the general negative test, so it never reaches
        // check as an argument error.
        if (code == -2) {
            throw new IllegalStateException(nError(handle));
        }
        return check(code);
    }

    private static int failed(int code) {
        // Static and without the core's message, for calls whose failures are reported with one
        // fixed text.
        if (code < 0) {
            throw new IllegalStateException("the plusrenderer core failed");
        }
        return code;
    }

    private static void load() {
        // mapLibraryName adds the platform's prefix and suffix, so on Linux x86_64 the resource is
        // /natives/plusrenderer/linux-x86_64/libplusrenderer_ffi.so.
        String name = System.mapLibraryName("plusrenderer_ffi");
        String resource = "/natives/plusrenderer/" + platform() + "/" + name;
        try (InputStream in = Renderer.class.getResourceAsStream(resource)) {
            if (in == null) {
                // This is an Error, not an IOException, so it passes the catch below and leaves
                // the static initializer as thrown.
                throw new UnsatisfiedLinkError("no plusrenderer native at " + resource);
            }
            System.load(extract(name, readAll(in)).getAbsolutePath());
        } catch (IOException e) {
            // initCause returns Throwable, hence the cast back, so the IOException becomes the
            // cause of a link error.
            throw (UnsatisfiedLinkError) new UnsatisfiedLinkError("could not extract " + resource).initCause(e);
        }
    }

    private static File extract(String name, byte[] bytes) throws IOException {
        // The directory name carries the hex CRC-32 of the library bytes, so a different library
        // lands in a different directory instead of over the same file.
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The plusrenderer.natives.dir system property, when set, replaces the temporary directory
        // as the extraction root.
        String root = System.getProperty("plusrenderer.natives.dir", System.getProperty("java.io.tmpdir"));
        File dir = new File(root, "plusrenderer-" + Long.toHexString(crc.getValue()));
        File file = new File(dir, name);
        // A missing file reports length 0 and is written; an existing file that holds the same
        // bytes is reused without rewriting.
        if (file.length() != bytes.length || !Arrays.equals(Files.readAllBytes(file.toPath()), bytes)) {
            Files.createDirectories(dir.toPath());
            // Writing a .part file in the same directory and then moving it means the final name
            // never holds a half-written library; REPLACE_EXISTING lets a file of other bytes be
            // replaced.
            Path partial = Files.createTempFile(dir.toPath(), name, ".part");
            Files.write(partial, bytes);
            Files.move(partial, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        // read returns -1 at end of stream, which ends the loop; the 64 KiB buffer limits each
        // chunk, not the total size.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String platform() {
        // Both properties are lowercased with Locale.ROOT so the comparisons below do not depend
        // on the default locale.
        String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // Maps two common aliases, arm64 to aarch64 and amd64 to x86_64; any other architecture
        // name is kept as reported.
        if (arch.equals("arm64")) {
            arch = "aarch64";
        }
        if (arch.equals("amd64")) {
            arch = "x86_64";
        }
        // The mac test must come before the Windows one because "darwin" contains "win"; "Mac OS
        // X" on aarch64 gives "macos-aarch64", and a system matching neither test is treated as
        // Linux.
        if (os.contains("mac") || os.contains("darwin")) {
            return "macos-" + arch;
        } else if (os.contains("win")) {
            return "windows-" + arch;
        }
        return "linux-" + arch;
    }

    /**
     * Every native entry is static; instance state reaches them only through the handle passed
     * first, which the wrappers take from handle().
     */
    private static native int nPartId(long handle, String name);

    private static native int nQueryId(long handle, String name);

    private static native int nBuildSkin(long handle);

    private static native int nLayout(long handle);

    private static native int nSkinBoneCount(long handle);

    private static native float[] nSkinPositions(long handle);

    private static native float[] nSkinNormals(long handle);

    private static native float[] nSkinUvs(long handle);

    private static native byte[] nSkinGlow(long handle);

    private static native int[] nSkinBones(long handle);

    private static native int[] nSkinRuns(long handle);

    private static native int nFrame(long handle, float seconds, float[] input, int partCount, int queryCount, int space, float[] out);

    private static native int nFrameF64(long handle, double seconds, float[] input, int partCount, int queryCount, int space, float[] out);

    private static native int nFrameWearers(long handle, double clock, long[] wearers, int count, float[] input, int partCount, int queryCount, int space, float[] out);

    private static native int nWearerOutputStride(long handle);

    private static native int nSetMotion(long handle, int motion);

    private static native int nSetPhysics(long handle, int mode, long own);

    private static native boolean nForgetWearer(long handle, long wearer);

    private static native boolean nBreakRings(long handle, long wearer);

    private static native int nSetSignalOverride(long handle, long wearer, int signal, float value);

    private static native void nSetSeedWearer(long handle, long wearer, long seedWearer);

    private static native int nWearerCount(long handle);

    private static native int nWearerBytes(long handle);

    private static native int nLoadAsset(long handle, int slot, long asset);

    private static native int nLoadEmote(long handle, int slot, int propsSlot, long asset);

    private static native int nFrameWearersShaped(long handle, double clock, long[] wearers, int count, int[] sections, float[] input, int space, float[] out);

    private static native int nOutputLayout(long handle, int[] sections, int[] out);

    private static native int nInputLayout(int[] sections, int[] out);

    private static native int nHostVariableId(long handle, String name);

    private static native int nLocatorId(long handle, String name);

    private static native int nSetRig(long handle, int rig);

    private static native int nFireEffect(long handle, long wearer, String name);

    private static native int nSetEffectColors(long handle, long wearer, int colorway, int[] customSlots, int[] customRgb);

    private static native boolean nHasEffects(long handle);

    private static native int nEffectGeometry(long handle, float[] view, float[] out);

    private static native int nEffectEventFloats(long handle, float[] out);

    private static native int nEffectTextureCount(long handle);

    private static native String nEffectTexture(long handle, int id, int[] slot);

    private static native long nPairSeed(long first, long second, long minute);

    private static native long nActorWearer(long owner, int slot);

    private static native long nEventWearer(long owner, int event, int seq);

    private static native long nEventKey(long owner, int event, int seq, int nonce);

    private static native void nFault(long handle);

    /**
     * The constructor stores this result; if it were zero, every later call would throw as if the
     * renderer were closed.
     */
    private static native long nCreate();

    private static native void nFree(long handle);

    /**
     * check, checkFrame and locatorId call this with the raw handle field to turn a failure code
     * into an exception message.
     */
    private static native String nError(long handle);

    private static native void nLoadPlayer(long handle, int slot, boolean slim);

    private static native int nLoadCosmetic(long handle, int slot, String json, String bodySlot, String anchor, int imageWidth, int imageHeight);

    private static native int nLoadCape(long handle, int slot, int stillWidth, int stillHeight, int sheetWidth, int sheetHeight, String sheetName);

    private static native int nLoadElytra(long handle, int slot, int stillWidth, int stillHeight, int sheetWidth, int sheetHeight, String sheetName);

    private static native int nBundlePart(String names, int kind);

    private static native int nLoadAnimation(long handle, int slot, String json);

    private static native int nLoadControllers(long handle, int slot, String animationJson, String names, byte[] data, int[] sizes, String declared);

    private static native int[] nBundleControllers(String paths);

    private static native int nEffectEvents(long handle, int[] out);

    private static native String nControllerState(long handle, int slot, long wearer, int controller, float[] seconds);

    private static native void nPlay(long handle, int slot, double at);

    private static native void nStop(long handle, int slot);

    private static native void nSetElytraPose(long handle, int slot, int pose, float fall);

    private static native void nSetVisible(long handle, int slot, boolean visible);

    private static native void nSetScale(long handle, int slot, float scale);

    private static native void nClear(long handle, int slot);

    private static native void nSetLightLevel(long handle, float level);

    private static native int nPose(long handle, float seconds);

    private static native int nPoseF64(long handle, double seconds);

    private static native void nSetGamePart(long handle, String name, float restX, float restY, float restZ, float x, float y, float z, float xRot, float yRot, float zRot, float xScale, float yScale, float zScale);

    private static native void nSetQuery(long handle, String name, float value);

    private static native void nClearGameParts(long handle);

    private static native float[] nPartDelta(long handle, int slot, String name);

    private static native boolean nPartDeltaInto(long handle, int slot, String name, float[] out);

    private static native int nBuildMesh(long handle, int space);

    private static native float[] nMeshPositions(long handle);

    private static native float[] nMeshNormals(long handle);

    private static native float[] nMeshUvs(long handle);

    private static native byte[] nMeshGlow(long handle);

    private static native int[] nMeshRuns(long handle);

    private static native int nBuild(long handle, float yaw, float pitch, float distance, float targetY, float width, float height, float seconds);

    private static native int nBuildF64(long handle, float yaw, float pitch, float distance, float targetY, float width, float height, double seconds);

    private static native float[] nPositions(long handle);

    private static native float[] nUvs(long handle);

    private static native int[] nColors(long handle);

    private static native int[] nIndices(long handle);

    private static native int[] nRuns(long handle);
}
