/*
 * Checks Renderer from loading its native core up to per-frame output. The core is unpacked into a
 * folder named by its CRC32, and platform names are built from os.name and os.arch. Wearer
 * identities are mixed deterministically. Each test loads players, cosmetics, capes, elytra,
 * animations, controllers, emotes and effects into slots 0 to 255, and builds them into quads,
 * meshes, skins or per-wearer frames. Errors are expected as exceptions with exact messages, and
 * each Renderer is closed through try-with-resources.
 */
package org.melmevik.plusrenderer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.melmevik.plusrenderer.Renderer.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RendererTest {
    @Test
    void loadsTheCoreFromItsChecksumFolder(@TempDir Path root) throws Exception {
        // Creating and closing a Renderer makes the class load, so the library is unpacked before
        // the file is inspected.
        new Renderer().close();
        byte[] bytes;
        try (InputStream in = Renderer.class.getResourceAsStream("/natives/plusrenderer/" + Renderer.platform() + "/libplusrenderer_ffi.so")) {
            bytes = in.readAllBytes();
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        File lib = new File(System.getProperty("plusrenderer.natives.dir"), "plusrenderer-" + Long.toHexString(crc.getValue()) + "/libplusrenderer_ffi.so");
        // Here only the length is compared; the planted file below checks that the content is
        // verified too.
        assertEquals(bytes.length, lib.length());
        // A file of the same length but other bytes in that folder is replaced, not loaded.
        Path planted = Files.createDirectories(root.resolve(lib.getParentFile().getName())).resolve(lib.getName());
        Files.write(planted, new byte[bytes.length]);
        // A loader with no parent defines Renderer again from its own code source and the natives
        // resources, so its static setup runs a second time against the directory set next.
        URL[] path = {Renderer.class.getProtectionDomain().getCodeSource().getLocation(), new URL(Renderer.class.getResource("/natives"), ".")};
        // setProperty returns the old value, which finally restores so later tests use the real
        // folder.
        String dir = System.setProperty("plusrenderer.natives.dir", root.toString());
        try (URLClassLoader loader = new URLClassLoader(path, null)) {
            Class.forName(Renderer.class.getName(), true, loader);
        } finally {
            System.setProperty("plusrenderer.natives.dir", dir);
        }
        // Loading replaced the planted zeros with the real bytes, so content, not size alone,
        // decides whether an unpacked file is reused.
        assertArrayEquals(bytes, Files.readAllBytes(planted));
    }

    @Test
    void platformNamesOsAndArch() {
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        // platform reads os.name and os.arch on each call, so the test overwrites them and
        // restores the real values in finally.
        try {
            // Mac OS X and Darwin both give macos, amd64 and x86_64 both give x86_64, arm64 and
            // aarch64 both give aarch64, and Windows 11 gives windows.
            String[][] cases = {{"Linux", "amd64", "linux-x86_64"}, {"Linux", "arm64", "linux-aarch64"},
                    {"Mac OS X", "aarch64", "macos-aarch64"}, {"Darwin", "x86_64", "macos-x86_64"},
                    {"Windows 11", "amd64", "windows-x86_64"}};
            for (String[] c : cases) {
                System.setProperty("os.name", c[0]);
                System.setProperty("os.arch", c[1]);
                assertEquals(c[2], Renderer.platform());
            }
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
        }
    }

    @Test
    void wearerIdentitiesAreStableMixes() {
        // pairSeed ignores the order of its first two arguments but changes with any argument's
        // value.
        assertEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(2, 1, 7));
        assertNotEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(1, 2, 8));
        assertNotEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(1, 3, 7));
        assertEquals(Renderer.actorWearer(5, 1), Renderer.actorWearer(5, 1));
        assertNotEquals(Renderer.actorWearer(5, 1), Renderer.actorWearer(5, 2));
        // eventWearer gives a different id for each event number and extra argument, and the
        // four-argument form differs from the three-argument one even with a trailing 0.
        long event = Renderer.eventWearer(5, 1, 0);
        assertNotEquals(event, Renderer.eventWearer(5, 2, 0));
        assertNotEquals(event, Renderer.eventWearer(5, 1, 1));
        assertNotEquals(event, Renderer.eventWearer(5, 1, 0, 0));
        assertNotEquals(Renderer.eventWearer(5, 1, 0, 0), Renderer.eventWearer(5, 1, 0, 1));
        // Actor slots and events each range over 0 to 255; 256 and -1 throw.
        assertEquals("no actor slot 256", assertThrows(IllegalArgumentException.class, () -> Renderer.actorWearer(5, 256)).getMessage());
        assertEquals("no actor slot -1", assertThrows(IllegalArgumentException.class, () -> Renderer.actorWearer(5, -1)).getMessage());
        assertEquals("no event 256", assertThrows(IllegalArgumentException.class, () -> Renderer.eventWearer(5, 256, 0)).getMessage());
        assertEquals("no event -1", assertThrows(IllegalArgumentException.class, () -> Renderer.eventWearer(5, -1, 0, 0)).getMessage());
    }

    @Test
    void closedRendererThrows() {
        Renderer r = new Renderer();
        r.close();
        r.close();
        // Closing twice is allowed, and wearerCount throws afterwards.
        assertEquals("renderer is closed", assertThrows(IllegalStateException.class, r::wearerCount).getMessage());
    }

    @Test
    void previewsAPlayerWithCosmetics() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            // loadCosmetic takes a JSON object of properties, a name, the player part it attaches
            // to and a positive image size.
            r.loadCosmetic(1, "{\"glow\": true}", "hat", "head", 32, 32);
            assertEquals(4, r.loadCape(2, 64, 32, 64, 128, "sheet"));
            assertEquals(1, r.loadElytra(3, 64, 32, 0, 0, null));
            r.setElytraPose(3, Renderer.ELYTRA_FLYING, 0.5f);
            r.setLightLevel(0);
            // build returns the quad count: 54 quads give 54 * 12 position floats (four vertices
            // of three), 54 * 6 indices and 8 uv floats each.
            assertEquals(54, r.build(30, 10, 4, 1, 200, 100, 0f));
            assertEquals(54 * 12, r.positions().length);
            // Light level 0 gives opaque black vertex colour; level 15 later gives -1, which is
            // 0xffffffff.
            assertEquals(0xff000000, r.colors()[0]);
            assertEquals(54 * 6, r.indices().length);
            // Runs come in triples of slot, first index and index count: slot 0 covers 216 indices
            // (36 quads), and slots 1, 2 and 3 take 36 indices (6 quads) each.
            assertArrayEquals(new int[] {0, 0, 216, 1, 216, 36, 2, 252, 36, 3, 288, 36}, r.runs());
            // uvs and positions are kept from the time-0 build to compare against a build at time
            // 1.
            float[] still = r.uvs(), first = r.positions();
            r.build(30, 10, 4, 1, 200, 100, 1f);
            // Quad 42 is slot 2's first, the cape's: its second uv float moves from 0 at time 0 to
            // 0.25 at time 1, and 0.25 = 32 / 128.
            assertEquals(0f, still[42 * 8 + 1]);
            assertEquals(0.25f, r.uvs()[42 * 8 + 1]);
            r.setVisible(1, false);
            r.clear(3);
            r.setScale(0, 2);
            r.setLightLevel(15);
            // Hiding slot 1 and clearing slot 3 each remove 6 quads: 54 - 12 = 42.
            assertEquals(42, r.build(30, 10, 4, 1, 200, 100, 0f));
            assertEquals(-1, r.colors()[0]);
            // Scaling slot 0 by 2 moves the vertex positions, so the first positions no longer
            // match.
            assertFalse(Arrays.equals(first, Arrays.copyOf(r.positions(), first.length)));
        }
    }

    @Test
    void animatesSlotsAndGameParts() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            r.loadCosmetic(1, "{}", "hat", "head", 16, 16);
            r.loadAnimation(1, "{\"animation_length\": 2}");
            r.setGamePart("head", 0, 24, 0, 1, 24, 0, 0, 5, 0, 1, 2, 1);
            r.play(1, 0.0);
            r.pose(2.5);
            // Slot 1's head delta differs from slot 0's in its first two groups, while the last
            // three floats, 1, 2, 1, stay the game part's last three values.
            assertArrayEquals(new float[] {0, 0, -1, 0, 95, 0, 1, 2, 1}, r.partDelta(1, "head"), 1e-5f);
            float[] out = new float[9];
            // The array form writes into a caller buffer of nine floats and returns false where
            // the other form returns null.
            assertTrue(r.partDelta(0, "head", out));
            assertArrayEquals(new float[] {1, 0, 0, 0, 5, 0, 1, 2, 1}, out);
            r.stop(1);
            // After stop, slot 1's first float is back to 1, as in slot 0.
            assertEquals(1, r.partDelta(1, "head")[0], 1e-6f);
            r.setQuery("speed", 2);
            // setQuery registers a query name; queryId returns its id, or -1 for a name never set.
            assertEquals(0, r.queryId("speed"));
            assertEquals(-1, r.queryId("none"));
            r.clearGameParts();
            // clearGameParts drops the head values, so both forms of partDelta report nothing.
            assertNull(r.partDelta(1, "head"));
            assertFalse(r.partDelta(1, "head", out));
        }
    }

    @Test
    void buildsMeshesAndSkins() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, true);
            r.loadCosmetic(1, "{}", "hat", "head", 16, 16);
            // buildMesh returns the quad count in the chosen space: 36 for the player plus 6 for
            // the hat gives 42.
            assertEquals(42, r.buildMesh(Renderer.CORE_SPACE));
            float[] core = r.meshPositions();
            // Index 2 * 24 * 3 = 144 is the first coordinate of vertex 48, the first vertex of
            // quad 12.
            assertEquals(-7f, core[2 * 24 * 3]);
            assertEquals(42 * 12, r.meshNormals().length);
            assertEquals(42 * 8, r.meshUvs().length);
            assertEquals(42 * 4, r.meshGlow().length);
            assertArrayEquals(new int[] {0, 0, 216, 1, 216, 36}, r.meshRuns());
            r.buildMesh(Renderer.JAVA_MODEL_SPACE);
            // In Java model space the first vertex's second coordinate becomes 24 minus its
            // core-space value.
            assertEquals(24 - core[1], r.meshPositions()[1]);
            int layout = r.layout();
            // buildSkin has the same 42 quads with one bone per vertex (42 * 4 = 168); the last
            // vertex, on the hat, uses bone 6, the hat's partId.
            assertEquals(42, r.buildSkin());
            assertEquals(7, r.skinBoneCount());
            assertEquals(6, r.skinBones()[42 * 4 - 1]);
            // Skin positions match the core-space mesh even though the last buildMesh used Java
            // model space.
            assertArrayEquals(core, r.skinPositions());
            assertEquals(42 * 12, r.skinNormals().length);
            assertEquals(42 * 8, r.skinUvs().length);
            assertEquals(42 * 4, r.skinGlow().length);
            assertArrayEquals(r.meshRuns(), r.skinRuns());
            assertEquals(6, r.partId("hat"));
            assertEquals(3, r.partId("left_arm"));
            assertEquals(-1, r.partId("tail"));
            r.clear(1);
            // layout returns a different value once slot 1 is cleared.
            assertNotEquals(layout, r.layout());
            // An unknown space 7 fails in the core and comes back as IllegalStateException with a
            // general message.
            assertEquals("the plusrenderer core failed", assertThrows(IllegalStateException.class, () -> r.buildMesh(7)).getMessage());
        }
    }

    @Test
    void framesOneWearer() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            r.loadAnimation(0, "{\"animation_length\": 4}");
            // wearerInputStride sizes one wearer's input from two counts, here 1 and 0; frame
            // needs 72 output floats, as the error below states.
            float[] in = new float[Renderer.wearerInputStride(1, 0)], out = new float[72];
            in[3] = 1;
            in[4] = 2;
            in[9] = in[10] = in[11] = 1;
            // frame returns 6, and the first 12 output floats carry the 2 from in[4] at index 7.
            assertEquals(6, r.frame(1f, in, 1, 0, Renderer.CORE_SPACE, out));
            assertArrayEquals(new float[] {1, 0, 0, 1, 0, 1, 0, 2, 0, 0, 1, 0}, Arrays.copyOf(out, 12), 1e-6f);
            r.play(0, 0f);
            r.frame(1f, in, 1, 0, Renderer.JAVA_MODEL_SPACE, out);
            assertArrayEquals(new float[] {0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, 0}, Arrays.copyOfRange(out, 12, 24), 1e-6f);
            // In Java model space the same value at index 7 reads -2.
            assertEquals(-2, out[7]);
            assertEquals("out holds 12 floats, 72 are needed",
                    assertThrows(IllegalArgumentException.class, () -> r.frame(1f, in, 1, 0, 0, new float[12])).getMessage());
        }
    }

    @Test
    void slotRangeAndCoreErrorsReachTheCaller() {
        try (Renderer r = new Renderer()) {
            // With nothing loaded, pose and build fail in the core and come back as
            // IllegalStateException.
            assertEquals("the plusrenderer core failed", assertThrows(IllegalStateException.class, () -> r.pose(1f)).getMessage());
            assertThrows(IllegalStateException.class, () -> r.build(0, 0, 4, 1, 10, 10, 1f));
            assertEquals("no slot 256, the last is 255", assertThrows(IllegalArgumentException.class, () -> r.loadPlayer(256, false)).getMessage());
            assertEquals("no slot -1, the last is 255", assertThrows(IllegalArgumentException.class, () -> r.play(-1, 0.0)).getMessage());
            // An animation needs something already loaded in its slot.
            assertEquals("slot 0 holds nothing to animate", assertThrows(IllegalArgumentException.class, () -> r.loadAnimation(0, "{}")).getMessage());
            assertEquals("cosmetic json is not an object", assertThrows(IllegalArgumentException.class, () -> r.loadCosmetic(0, "", "hat", "head", 8, 8)).getMessage());
            assertEquals("no player part tail", assertThrows(IllegalArgumentException.class, () -> r.loadCosmetic(0, "{}", "hat", "tail", 8, 8)).getMessage());
            assertEquals("image size 0x8 is not positive", assertThrows(IllegalArgumentException.class, () -> r.loadCosmetic(0, "{}", "hat", "head", 0, 8)).getMessage());
            // loadCape reports a zero width with -1 instead of throwing.
            assertEquals(-1, r.loadCape(0, 0, 16, 0, 0, null));
            assertEquals("name", assertThrows(NullPointerException.class, () -> r.partDelta(0, null, new float[9])).getMessage());
            assertEquals("out must hold 9 floats", assertThrows(IllegalArgumentException.class, () -> r.partDelta(0, "head", new float[8])).getMessage());
        }
    }

    @Test
    void theThreeClocksAgreeOnAWholeSecond() {
        try (Renderer r = new Renderer()) {
            r.loadCape(0, 64, 32, 64, 96, "sheet");
            r.loadAnimation(0, "{\"animation_length\": 3}");
            // play, frame and build take a float, double or long clock, and a long 1 matches 1.0
            // second in all three.
            r.play(0, 0L);
            float[] in = new float[Renderer.wearerInputStride(0, 0)], a = new float[12], b = new float[12], c = new float[12];
            r.frame(1f, in, 0, 0, 0, a);
            r.frame(1.0, in, 0, 0, 0, b);
            r.frame(1L, in, 0, 0, 0, c);
            assertArrayEquals(a, b);
            assertArrayEquals(a, c);
            r.build(0, 0, 4, 1, 10, 10, 1f);
            float[] uv = r.uvs(), pos = r.positions();
            r.build(0, 0, 4, 1, 10, 10, 1.0);
            assertArrayEquals(uv, r.uvs());
            r.build(0, 0, 4, 1, 10, 10, 1L);
            assertArrayEquals(pos, r.positions());
        }
    }

    @Test
    void framesManyWearers() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            // Wearer k's data starts at k times the stride, for both the input and the output
            // arrays.
            int in = wearerInputStride(0, 0), out = r.wearerOutputStride();
            long[] ids = {1, 2, 3};
            float[] input = new float[3 * in], a = new float[3 * out];
            // Signal 0 set to 2 for the first wearer gives 1 at its output float 3, and 0 for the
            // other wearers.
            input[wearerSignalsOffset(0, 0)] = 2;
            assertEquals(3, r.frameWearers(0, ids, 3, input, 0, 0, CORE_SPACE, a));
            assertEquals(1f, a[3]);
            assertEquals(0f, a[out + 3]);
            r.setSignalOverride(2, 0, 4);
            r.frameWearers(0, ids, 3, input, 0, 0, CORE_SPACE, a);
            // After an override of 4 on signal 0 for wearer id 2, that wearer's float 3 reads 2
            // and the first wearer's moves from 1 to 1.5.
            assertArrayEquals(new float[] {1.5f, 2, 0}, new float[] {a[3], a[out + 3], a[2 * out + 3]});
            r.setPhysics(PHYSICS_OWN, 3);
            r.frameWearers(0, ids, 3, input, 0, 0, CORE_SPACE, a);
            // PHYSICS_OWN with 3 sets float 3 to 0 for all three wearers.
            assertArrayEquals(new float[] {0, 0, 0}, new float[] {a[3], a[out + 3], a[2 * out + 3]});
            assertTrue(r.breakRings(1));
            // breakRings reports true once for a wearer; a second call finds nothing.
            assertFalse(r.breakRings(1));
            int bytes = r.wearerBytes();
            assertEquals(3, r.wearerCount());
            assertTrue(r.forgetWearer(2));
            assertFalse(r.forgetWearer(2));
            assertEquals(2, r.wearerCount());
            // Wearer memory is per wearer: forgetting one of three leaves two thirds of the bytes.
            assertEquals(bytes * 2 / 3, r.wearerBytes());
            r.faultNextFrame();
            // faultNextFrame fails one frame only; the next call succeeds.
            assertEquals("injected fault", assertThrows(IllegalStateException.class, () -> r.frameWearers(0, ids, 3, input, 0, 0, 0, a)).getMessage());
            r.frameWearers(0, ids, 3, input, 0, 0, 0, a);
            assertEquals("out holds 10 floats, 216 are needed", assertThrows(IllegalArgumentException.class, () -> r.frameWearers(0, ids, 3, input, 0, 0, 0, new float[10])).getMessage());
            // A null wearers array counts as holding 0 wearers.
            assertEquals("wearers holds 0 wearers, 2 are needed", assertThrows(IllegalArgumentException.class, () -> r.frameWearers(0, null, 2, input, 0, 0, 0, a)).getMessage());
            assertEquals("no motion level 3", assertThrows(IllegalArgumentException.class, () -> r.setMotion(3)).getMessage());
            assertEquals("no physics mode -1", assertThrows(IllegalArgumentException.class, () -> r.setPhysics(-1, 0)).getMessage());
            // Signals run from 0 to 22.
            assertEquals("no signal 23, the last is 22", assertThrows(IllegalArgumentException.class, () -> r.setSignalOverride(1, 23, 0)).getMessage());
        }
    }

    @Test
    void seedsAndMotionShapeTheAnimation() {
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            r.loadAnimation(0, "{\"animation_length\": 4}");
            r.play(0, 0.0);
            long[] ids = {1, 2};
            float[] input = new float[2 * wearerInputStride(0, 0)], a = new float[144], b = new float[144];
            r.frameWearers(1, ids, 2, input, 0, 0, 0, a);
            // Different wearer ids give different animation blocks; after setSeedWearer(2, 1) the
            // two 72-float blocks match.
            assertFalse(Arrays.equals(a, 0, 72, a, 72, 144));
            r.setSeedWearer(2, 1);
            r.frameWearers(1, ids, 2, input, 0, 0, 0, a);
            assertArrayEquals(Arrays.copyOf(a, 72), Arrays.copyOfRange(a, 72, 144));
            r.setMotion(MOTION_OFF);
            r.frameWearers(2, ids, 2, input, 0, 0, 0, b);
            // With MOTION_OFF, the frame at time 2 equals the frame at time 1.
            assertArrayEquals(a, b);
        }
    }

    @Test
    void playsAnEmoteThroughShapedFrames() {
        byte[] text = "cosmetic\nname fan\ntexture 1 1 ff0000ff\nclip wave 2\n".getBytes(UTF_8);
        try (Renderer r = new Renderer(); CosmeticAsset emote = CosmeticAsset.parse(text, 0, 1)) {
            r.loadPlayer(0, false);
            r.loadAsset(1, emote);
            r.loadEmote(2, 3, emote);
            // The asset's name, fan, becomes locator 6; an unknown name gives -1.
            assertEquals(6, r.locatorId("fan"));
            assertEquals(-1, r.locatorId("tail"));
            int[] sections = {1, 0, 1, 1, 1, 1, 1, 1, 1}, inL = new int[INPUT_LAYOUT_INTS], outL = new int[LAYOUT_INTS];
            // sections has nine entries choosing what each wearer's input and output carry;
            // inputLayout and outputLayout fill offset arrays and return the stride.
            int inStride = inputLayout(sections, inL), outStride = r.outputLayout(sections, outL);
            assertArrayEquals(new int[] {12, 35, 36, 37, 49, 50, 52, 58, 57}, inL);
            assertArrayEquals(new int[] {8, 3, 8, 1, 1, 96, 99, 195, 196, 207, 1, 206}, outL);
            float[] in = new float[inStride], out = new float[outStride];
            in[9] = in[10] = in[11] = 1;
            // The root floats at 0, 5 and 10 are set to 1 and float 3 to 10; the fan locator's
            // float 3 reads 10 below.
            in[inL[INPUT_ROOT_AT]] = in[inL[INPUT_ROOT_AT] + 5] = in[inL[INPUT_ROOT_AT] + 10] = 1;
            in[inL[INPUT_ROOT_AT] + 3] = 10;
            // Input variables are indexed by hostVariableId, and the 90 given for head shows up at
            // part-delta float 4.
            in[inL[INPUT_VARIABLES_AT] + r.hostVariableId("head")] = 90;
            // At play age 0.5, inside the 2-second clip, the emote is posing and held and the run
            // entry reads 1; at 2.5 it has ended and that entry reads 0.
            in[inL[INPUT_PLAY_AT] + PLAY_AGE] = 0.5f;
            in[inL[INPUT_HOLD_AT]] = 1;
            long[] wearer = {7};
            assertEquals(1, r.frameWearersShaped(0, wearer, 1, sections, in, CORE_SPACE, out));
            assertEquals(EMOTE_POSING | EMOTE_HELD, (int) out[outL[LAYOUT_EMOTE_AT]]);
            assertEquals(-1, out[0], 1e-6f);
            assertEquals(1f, out[outL[LAYOUT_RUNS_AT] + 2]);
            assertEquals(10f, out[outL[LAYOUT_LOCATORS_AT] + 3]);
            assertEquals(NO_COLORWAY, out[outL[LAYOUT_COLORWAY_AT]]);
            assertEquals(90f, out[outL[LAYOUT_PART_DELTAS_AT] + 4]);
            in[inL[INPUT_PLAY_AT] + PLAY_AGE] = 2.5f;
            r.frameWearersShaped(0, wearer, 1, sections, in, CORE_SPACE, out);
            assertEquals(EMOTE_ENDED, (int) out[outL[LAYOUT_EMOTE_AT]]);
            assertEquals(0f, out[outL[LAYOUT_RUNS_AT] + 2]);
            in[inL[INPUT_PLAY_AT] + PLAY_AGE] = 0.5f;
            // Signal 5 set to 1 at age 0.5 cancels the emote and adds the crouching flag.
            in[inL[INPUT_SIGNALS_AT] + 5] = 1;
            r.frameWearersShaped(0, wearer, 1, sections, in, CORE_SPACE, out);
            assertEquals(EMOTE_CANCEL | EMOTE_CANCEL_CROUCHING, (int) out[outL[LAYOUT_EMOTE_AT]]);
            // A -1 in sections makes inputLayout return -1.
            assertEquals(-1, inputLayout(new int[] {0, 0, -1, 0, 0, 0, 0, 0, 0}, inL));
            // loadEmote's second argument is the slot, checked against 255.
            assertEquals("no slot 256, the last is 255", assertThrows(IllegalArgumentException.class, () -> r.loadEmote(2, 256, emote)).getMessage());
            assertEquals("no rig 1", assertThrows(IllegalArgumentException.class, () -> r.setRig(1)).getMessage());
        }
        try (Renderer r = new Renderer(); CosmeticAsset invalid = CosmeticAsset.parse(new byte[0], 0, 1)) {
            // With nothing loaded, locatorId throws instead of returning -1.
            assertEquals("nothing is loaded", assertThrows(IllegalStateException.class, () -> r.locatorId("fan")).getMessage());
            // An empty byte array parses to an invalid asset, which loadAsset refuses.
            assertEquals("the asset is invalid, not loaded", assertThrows(IllegalArgumentException.class, () -> r.loadAsset(0, invalid)).getMessage());
        }
    }

    @Test
    void loadsAndBundlesControllers(@TempDir Path dir) throws Exception {
        // walk names an initial state, idle; the fly file has only the state up, which is what
        // controller 1 reports below.
        String walk = "{\"controller.walk\": {\"initial_state\": \"idle\", \"states\": {\"default\": {}, \"idle\": {\"animations\": [\"a\"]}}}}";
        String anim = "{\"animation_length\": 2}";
        String[] names = {"walk", "fly"};
        byte[][] files = {walk.getBytes(UTF_8), "{\"states\": {\"up\": {}}}".getBytes(UTF_8)};
        try (Renderer r = new Renderer()) {
            r.loadPlayer(0, false);
            // Every name in the last array needs a file among names, so swim fails.
            assertEquals("no controller file for swim", assertThrows(IllegalArgumentException.class,
                    () -> r.loadControllers(0, anim, names, files, new String[] {"walk", "swim"})).getMessage());
            assertEquals("2 names for 1 files", assertThrows(IllegalArgumentException.class,
                    () -> r.loadControllers(0, anim, names, new byte[][] {files[0]}, names)).getMessage());
            assertEquals("controller x has no states", assertThrows(IllegalArgumentException.class,
                    () -> r.loadControllers(0, anim, new String[] {"x"}, new byte[][] {"{}".getBytes(UTF_8)}, new String[0])).getMessage());
            r.loadControllers(0, anim, names, files, new String[] {"walk"});
            r.play(0, 1.0);
            r.pose(1.5);
            // PREVIEW_WEARER follows the preview clock: played from 1 and posed at 1.5, controller
            // 0 has been in idle for 1.5 - 1 = 0.5 seconds.
            ControllerState state = r.controllerState(0, PREVIEW_WEARER, 0);
            assertEquals("idle", state.state);
            assertEquals(0.5f, state.seconds);
            r.frameWearers(2, new long[] {9}, 1, new float[wearerInputStride(0, 0)], 0, 0, 0, new float[72]);
            float[] seconds = new float[1];
            // Wearer 9 was framed at time 2, so its fly controller has been in up for 2 - 1 = 1
            // second.
            assertEquals("up", r.controllerState(0, 9, 1, seconds));
            assertEquals(1f, seconds[0]);
            assertNull(r.controllerState(0, PREVIEW_WEARER, 2));
            // Controller index 2 does not exist, and wearer 10 was never framed; both give null.
            assertNull(r.controllerState(0, 10, 0));
            assertEquals("seconds must hold one float", assertThrows(IllegalArgumentException.class, () -> r.controllerState(0, 9, 0, new float[0])).getMessage());
        }
        String good = Files.writeString(dir.resolve("walk.json"), walk).toString(), empty = Files.writeString(dir.resolve("empty.json"), "{}").toString();
        String missing = dir.resolve("missing.json").toString();
        // bundleControllers returns one result per path: 2 for the walk file, and -1 for both the
        // empty object and the missing file.
        assertArrayEquals(new int[] {2, -1, -1}, bundleControllers(new String[] {good, empty, missing}));
        assertEquals(2, bundlePart(new String[] {good, empty}, ANIMATION));
        assertEquals(-1, bundlePart(new String[] {good, missing}, GEOMETRY));
        // bundlePart takes a part kind such as ANIMATION or GEOMETRY; 4 is none of them and gives
        // -1.
        assertEquals(-1, bundlePart(new String[] {good}, 4));
    }

    @Test
    void firesAndDrawsEffects() {
        // The wand has slot 0 red, colorway 2 turning slot 0 green, one spark effect texture and
        // one sound.
        byte[] text = "cosmetic\nslot 0 ff0000\ncolorway 2 0 00ff00\neffect spark 1 1 ffffffff\nsound zap z\n".getBytes(UTF_8);
        try (Renderer r = new Renderer(); CosmeticAsset wand = CosmeticAsset.parse(text, 0, 1)) {
            r.loadPlayer(0, false);
            r.loadAsset(1, wand);
            // fireEffect queues a named effect for wearer 5 and returns false for a name the asset
            // lacks; nothing is live until the next pose.
            assertTrue(r.fireEffect(5, "spark"));
            assertFalse(r.fireEffect(5, "smoke"));
            assertFalse(r.hasEffects());
            r.pose(10.0);
            int[] events = new int[EFFECT_EVENT_INTS];
            float[] where = new float[EFFECT_EVENT_FLOATS], view = new float[VIEW_FLOATS], quad = new float[QUAD_FLOATS];
            assertEquals(1, r.effectEvents(events));
            // After pose the spark comes out as one event whose last int is 5, the wearer given to
            // fireEffect.
            assertArrayEquals(new int[] {EFFECT_PARTICLE, SOURCE_REACTION, 1, EFFECT_NO_CONTROLLER, 0, 5}, events);
            assertEquals(1, r.effectEventFloats(where));
            // The event floats end with the pose time 10 and the particle lifetime.
            assertArrayEquals(new float[] {0, 0, 0, 10, EFFECT_PARTICLE_LIFE_SECONDS}, where);
            assertTrue(r.hasEffects());
            view[VIEW_RIGHT] = view[VIEW_UP + 1] = 1;
            assertEquals(1, r.effectGeometry(view, quad));
            // The quad carries the blend mode, then opaque red from slot 0 as 1, 0, 0, 1.
            assertArrayEquals(new float[] {0, BLEND_ALPHA, 1, 0, 0, 1, -0.25f, -0.25f, 0, 0, 0}, Arrays.copyOf(quad, 11));
            // Colorway 2 turns the spark green; a custom colour for slot 0 then overrides it with
            // blue.
            r.setEffectColors(5, 2, null, null);
            r.effectGeometry(view, quad);
            assertEquals(1f, quad[QUAD_COLOR + 1]);
            r.setEffectColors(5, 2, new int[] {0}, new int[] {0x0000ff});
            r.effectGeometry(view, quad);
            assertEquals(1f, quad[QUAD_COLOR + 2]);
            assertEquals("1 custom slots for 0 colors", assertThrows(IllegalArgumentException.class, () -> r.setEffectColors(5, 2, new int[] {0}, null)).getMessage());
            // effectGeometry needs 27 floats of out.
            assertEquals("out holds 0 floats, 27 are needed", assertThrows(IllegalArgumentException.class, () -> r.effectGeometry(view, new float[0])).getMessage());
            assertEquals(1, r.effectTextureCount());
            int[] slot = new int[1];
            // effectTexture returns the texture's name and writes its slot into the one-int array.
            assertEquals("spark", r.effectTexture(0, slot));
            assertEquals(1, slot[0]);
            float[] input = new float[wearerInputStride(0, 0)];
            // A jump event in the wearer input fires the effect again, this time with
            // SOURCE_EVENT.
            input[wearerEventsOffset(0, 0)] = EVENT_JUMP;
            r.frameWearers(11, new long[] {6}, 1, input, 0, 0, 0, new float[72]);
            r.effectEvents(events);
            assertEquals(SOURCE_EVENT, events[1]);
            r.pose(13.2);
            assertTrue(r.hasEffects());
            r.pose(14.0);
            // Effects fired at 10 and 11 are still live at 13.2 and gone by 14.0.
            assertFalse(r.hasEffects());
        }
    }
}
