/*
 * Checks the Nameplates frame pipeline. Assets are registered for ids, and tags are packed as
 * TAG_INTS ints each, one per wearer. frame writes into one int array sized by neededWords: a
 * header, a layout block per tag, a directory of status and offset words, then draw ops. Other
 * tests cover per-wearer controls, fallback jobs for effects run on the CPU, and argument and
 * state errors.
 */
package org.melmevik.plusrenderer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.melmevik.plusrenderer.Nameplates.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class NameplatesTest {
    /**
     * Two floats per glyph: the tags use glyphs 0 to 3, which needs all eight floats.
     */
    static final float[] GLYPHS = {0, 6, 6, 6, 0, 4, 2, 5};
    static final long[] WEARERS = {1, 2};
    /**
     * The directory starts after the header and the two tag blocks, with DIR_WORDS ints per tag.
     */
    static final int DIR = OUT_HEADER + 2 * TAG_INTS;

    static NameplateAsset asset(String text) {
        return NameplateAsset.parse(text.getBytes(UTF_8), NameplateAsset.MODE_CLIENT, 1);
    }

    /** Two tags on two lines, naming line 1: wearer 1 with glyphs 0 to 2, wearer 2 with glyph 3. */
    static int[] tags(int first, int second, int flags) {
        int[] tags = new int[2 * TAG_INTS];
        for (int i = 0; i < 2; i++) {
            tags[i * TAG_INTS + TAG_ASSET] = i == 0 ? first : second;
            tags[i * TAG_INTS + TAG_FLAGS] = flags;
            tags[i * TAG_INTS + TAG_LINE_COUNT] = 2;
            tags[i * TAG_INTS + TAG_NAME_LINE] = 1;
            tags[i * TAG_INTS + TAG_GLYPH_OFFSET] = i * 3;
            tags[i * TAG_INTS + TAG_GLYPH_COUNT] = 3 - 2 * i;
        }
        return tags;
    }

    static int[] frame(Nameplates n, double clock, int[] tags) {
        int[] out = new int[n.neededWords(tags, 2)];
        // Expects both tags to be drawn; the signals are all zero and no colours are passed.
        assertEquals(2, n.frame(clock, WEARERS, 2, tags, new float[2 * SIGNAL_FLOATS], GLYPHS, new int[0], out));
        return out;
    }

    /** Word w of tag t's first op. */
    static int op(int[] out, int t, int w) {
        // DIR_OFFSET gives where tag t's draw block starts, and TAG_HEAD steps past its head to
        // the first op.
        return out[out[DIR + t * DIR_WORDS + DIR_OFFSET] + TAG_HEAD + w];
    }

    @Test
    void drawsTagsForTwoWearers() {
        try (Nameplates n = new Nameplates(); NameplateAsset gold = asset("nameplate\nlayer 3 80ffffff\nlayer 1 ff336699\n");
                NameplateAsset blue = asset("nameplate\nlayer 0 ff0000ff\n")) {
            int g = n.addAsset(gold), b = n.addAsset(blue);
            int[] out = frame(n, 0, tags(g, b, FLAG_DISPLAY));
            assertArrayEquals(new int[] {2, 97, 0}, Arrays.copyOf(out, OUT_HEADER));
            assertArrayEquals(new int[] {-6, 4, 0, 12, 4, 0, -7, -1, 7, 18}, Arrays.copyOfRange(out, OUT_HEADER + TAG_NAME_X, OUT_HEADER + TAG_BG_Y1 + 1));
            assertEquals(255, out[OUT_HEADER + TAG_SNEAK_ALPHA]);
            assertEquals(5, out[OUT_HEADER + TAG_INTS + TAG_LINE_WIDTH_0]);
            assertArrayEquals(new int[] {STATUS_OK, STATUS_OK}, new int[] {out[DIR + DIR_STATUS], out[DIR + DIR_WORDS + DIR_STATUS]});
            // Gold's block holds one op per layer; the band 1 layer comes first even though the
            // text lists band 3 first.
            assertEquals(2, out[out[DIR + DIR_OFFSET] + HEAD_OPS]);
            assertEquals(0xff336699, op(out, 0, OP_ARGB));
            // Band, layer number and kind share one int: the band shifted left by 16, the layer by
            // 8, and the kind in the low bits.
            assertEquals(BAND_BACKGROUND << 16 | 1 << 8 | OP_KIND_RECT, op(out, 0, OP_BAND_LAYER_KIND));
            assertEquals(0xff0000ff, op(out, 1, OP_ARGB));
            assertEquals(2, n.wearerCount());
            int bytes = n.wearerBytes();
            // forgetWearer reports whether any state existed for the id; dropping one of two
            // wearers halves wearerBytes.
            assertTrue(n.forgetWearer(2));
            assertFalse(n.forgetWearer(2));
            assertEquals(bytes / 2, n.wearerBytes());
            n.removeAsset(b);
            out = frame(n, 0, tags(g, b, FLAG_DISPLAY));
            // A removed asset id makes its tag report STATUS_UNKNOWN_ASSET, while asset -1 gives
            // STATUS_VANILLA.
            assertEquals(STATUS_UNKNOWN_ASSET, out[DIR + DIR_WORDS + DIR_STATUS]);
            assertEquals(STATUS_VANILLA, frame(n, 0, tags(g, -1, FLAG_DISPLAY))[DIR + DIR_WORDS + DIR_STATUS]);
        }
    }

    @Test
    void controlsOneWearer() {
        try (Nameplates n = new Nameplates(); NameplateAsset gold = asset("nameplate\nlayer 1 ff336699\noneshot sparkle 2\n")) {
            int g = n.addAsset(gold);
            int[] tags = tags(g, g, FLAG_DISPLAY);
            // The override, custom colours and one-shot all target wearer 1, so tag 1, for wearer
            // 2, keeps the asset's own output.
            n.setSignalOverride(1, 0, 1f);
            // Slot 0 gets 00ff00, which the op below carries with full alpha as 0xff00ff00.
            n.setCustomColors(1, g, new int[] {0}, new int[] {0x00ff00});
            assertTrue(n.fire(1, g, 0));
            // The asset declares one one-shot, sparkle, at index 0, so index 1 is refused.
            assertFalse(n.fire(1, g, 1));
            int[] out = frame(n, 1, tags);
            // With signal 0 overridden to 1, wearer 1's sneak alpha drops from 255 to 32, while
            // wearer 2's stays at 255.
            assertArrayEquals(new int[] {32, 255}, new int[] {out[OUT_HEADER + TAG_SNEAK_ALPHA], out[OUT_HEADER + TAG_INTS + TAG_SNEAK_ALPHA]});
            assertArrayEquals(new int[] {0xff00ff00, 0xff336699}, new int[] {op(out, 0, OP_ARGB), op(out, 1, OP_ARGB)});
            // The fired one-shot shows as variant 1 for wearer 1 at clock 1, and the variant reads
            // 0 again by clock 3.5.
            assertArrayEquals(new int[] {1, 0}, new int[] {out[OUT_HEADER + TAG_VARIANT], out[OUT_HEADER + TAG_INTS + TAG_VARIANT]});
            assertEquals(0, frame(n, 3.5, tags)[OUT_HEADER + TAG_VARIANT]);
            // clearCustomColors reports whether any colours were set; once cleared, the asset's
            // own colour returns.
            assertTrue(n.clearCustomColors(1, g));
            assertFalse(n.clearCustomColors(1, g));
            assertEquals(0xff336699, op(frame(n, 4, tags), 0, OP_ARGB));
        }
    }

    @Test
    void runsFallbacksBothWays() {
        try (Nameplates n = new Nameplates(); NameplateAsset gold = asset("nameplate\nlayer 1 ff336699\nlayer 3 80ffffff\n")) {
            int g = n.addAsset(gold);
            // FLAG_EFFECTS_CPU makes frame queue fallback jobs, one per tag here, which
            // pendingFallbacks counts.
            int[] tags = tags(g, g, FLAG_DISPLAY | FLAG_EFFECTS_CPU), texels = new int[2];
            frame(n, 0, tags);
            assertEquals(2, n.pendingFallbacks());
            // runFallbacks runs up to the given number of queued jobs and returns how many ran;
            // afterwards strip 0 is ready.
            assertEquals(1, n.runFallbacks(1));
            assertEquals(1, n.stripLayout());
            // A strip holds one texel per layer in the asset's order: 0xff336699, then 0x80ffffff.
            assertEquals(2, n.stripTexels(0, texels));
            assertArrayEquals(new int[] {0xff336699, 0x80ffffff}, texels);
            // takeFallback hands a job to the caller; after it runs, finishFallback accepts it
            // once and strip 1 fills in.
            Fallback f = n.takeFallback();
            f.run();
            assertTrue(n.finishFallback(f));
            assertEquals(2, n.stripTexels(1, texels));
            assertNull(n.takeFallback());
            // A finished job cannot be finished again, and close may follow finish and repeat, but
            // run then throws.
            assertFalse(n.finishFallback(f));
            f.close();
            f.close();
            assertEquals("fallback already finished or closed", assertThrows(IllegalStateException.class, f::run).getMessage());
            // The next frame reports strip layout 2 and queues jobs again; finishing a job that
            // never ran is refused, and closing a taken job removes it from the queue.
            assertEquals(2, frame(n, 0, tags)[OUT_STRIP_LAYOUT]);
            assertFalse(n.finishFallback(n.takeFallback()));
            n.takeFallback().close();
            assertEquals(0, n.pendingFallbacks());
        }
    }

    @Test
    void errorsReachTheCaller() {
        Nameplates n = new Nameplates();
        int[] tags = tags(-1, -1, FLAG_DISPLAY);
        assertEquals("no motion tier 3", assertThrows(IllegalArgumentException.class, () -> n.setMotion(3)).getMessage());
        assertEquals("no strip 9", assertThrows(IllegalArgumentException.class, () -> n.stripTexels(9, new int[1])).getMessage());
        // Output size is checked before glyphs: two vanilla tags need 73 ints.
        assertEquals("out holds 1 ints, 73 are needed", assertThrows(IllegalArgumentException.class,
                () -> n.frame(0, WEARERS, 2, tags, new float[48], GLYPHS, null, new int[1])).getMessage());
        // Six glyph floats cannot hold tag 1's glyph 3, which needs floats 6 and 7.
        assertEquals("tag 1's glyphs or colors lie outside their arrays", assertThrows(IllegalArgumentException.class,
                () -> n.frame(0, WEARERS, 2, tags, new float[48], new float[6], null, new int[73])).getMessage());
        // faultNextFrame makes only the next frame throw; the frame after it succeeds.
        n.faultNextFrame();
        assertEquals("injected fault", assertThrows(IllegalStateException.class, () -> frame(n, 0, tags)).getMessage());
        frame(n, 0, tags);
        assertEquals("id", assertThrows(NullPointerException.class, () -> n.setVanillaTexture(null, 1, 1, new byte[4])).getMessage());
        // A vanilla texture must hold width times height times 4 bytes: 2 * 2 * 4 = 16.
        assertEquals("a 2x2 texture takes 16 bytes, not 4", assertThrows(IllegalArgumentException.class, () -> n.setVanillaTexture("bg", 2, 2, new byte[4])).getMessage());
        n.setVanillaTexture("bg", 1, 1, new byte[4]);
        assertEquals("slots", assertThrows(NullPointerException.class, () -> n.setCustomColors(1, 0, null, new int[0])).getMessage());
        assertEquals("rgb", assertThrows(NullPointerException.class, () -> n.setCustomColors(1, 0, new int[0], null)).getMessage());
        // close may be called twice, and pendingFallbacks throws afterwards.
        n.close();
        n.close();
        assertEquals("nameplates are closed", assertThrows(IllegalStateException.class, n::pendingFallbacks).getMessage());
    }
}
