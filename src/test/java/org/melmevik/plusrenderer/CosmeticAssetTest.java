/*
 * Checks CosmeticAsset from the line-based text format up to closing. The text is parsed into a
 * status and an issue list, then described in JSON summaries. Textures are resolved with colorways
 * and custom slot colours, and effect textures and sounds are read back. The shared TEXT asset and
 * the parse and status helpers feed every test. Each asset is closed through try-with-resources,
 * except in the test that closes it by hand.
 */
package org.melmevik.plusrenderer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CosmeticAssetTest {
    /**
     * Holds two plain RGBA texels, an indexed 2 by 1 texture whose texels take slots 1 and 2,
     * colorway 7 recolouring slot 1, one effect texture and one sound; the assertions below depend
     * on these exact values.
     */
    static final String TEXT = "# a test asset\ncosmetic\nname Red Hat\ntexture 2 1\nff0000ff 00ff00ff\nindexed 2 1 1 2\n"
            + "slot 1 112233\nslot 2 445566\ncolorway 7 1 aabbcc\neffect spark 1 1\nffffff80\nsound chime ding dong\nclip wave 1.5\n";

    /**
     * Every asset gets identity 42, which metaJson reports back.
     */
    static CosmeticAsset parse(String text, int mode, String... capabilities) {
        return CosmeticAsset.parse(text.getBytes(UTF_8), mode, 42, capabilities);
    }

    /**
     * Parses in client mode and closes before returning, so only the status leaves the helper;
     * status stays readable after close, as the last test shows.
     */
    static int status(String text, String... capabilities) {
        try (CosmeticAsset a = parse(text, CosmeticAsset.MODE_CLIENT, capabilities)) {
            return a.status();
        }
    }

    @Test
    void parsesAndDescribesAnAsset() {
        try (CosmeticAsset a = parse(TEXT, CosmeticAsset.MODE_CLIENT)) {
            assertEquals(CosmeticAsset.STATUS_ASSET, a.status());
            assertTrue(a.loaded());
            assertEquals("[]", a.issuesJson());
            assertEquals("{\"textures\":2,\"effectTextures\":1,\"sounds\":1,\"clips\":1}", a.analyzeJson());
            assertEquals("{\"name\":\"Red Hat\",\"mode\":0,\"identity\":42,\"textures\":2,\"effectTextures\":1,\"sounds\":1,\"clips\":1}", a.metaJson());
        }
    }

    @Test
    void statusFollowsTheText() {
        assertEquals(CosmeticAsset.STATUS_DRAFT, status("cosmetic\ndraft"));
        assertEquals(CosmeticAsset.STATUS_LEGACY, status("cosmetic\nlegacy"));
        // A requires line is met only by a capability of exactly that name: glowing does not
        // satisfy glow, while extra names such as sound do no harm.
        assertEquals(CosmeticAsset.STATUS_SKIPPED, status("cosmetic\nrequires glow"));
        assertEquals(CosmeticAsset.STATUS_SKIPPED, status("cosmetic\nrequires glow", "glowing"));
        assertEquals(CosmeticAsset.STATUS_ASSET, status("cosmetic\nrequires glow", "sound", "glow"));
        assertEquals(CosmeticAsset.STATUS_INVALID, status("nameplate\n"));
        // A five-digit slot colour makes a client-mode parse invalid, whereas the authoring-mode
        // parse below still loads and records the bad lines as issues.
        assertEquals(CosmeticAsset.STATUS_INVALID, status("cosmetic\nslot 1 12345\n"));
        try (CosmeticAsset a = parse("cosmetic\n\nslot 1 12345\ntexture 2 1 ff0000ff\nclip wave 2\nclip b 3", CosmeticAsset.MODE_AUTHORING)) {
            assertTrue(a.loaded());
            // Issue line numbers count from 1 and include the blank line, so the slot line is 3;
            // the texture line lists one texel for a 2 by 1 size.
            assertEquals("[{\"line\":3,\"text\":\"slot 1 12345\"},{\"line\":4,\"text\":\"texture 2 1 ff0000ff\"}]", a.issuesJson());
            // Both clip lines count, so clips is 2 even though two other lines were rejected.
            assertTrue(a.analyzeJson().endsWith("\"clips\":2}"));
        }
    }

    @Test
    void resolvesTexturesByColorwayAndCustomColours() {
        try (CosmeticAsset a = parse(TEXT, CosmeticAsset.MODE_CLIENT)) {
            int[] info = new int[3], size = new int[2];
            byte[] rgba = new byte[8];
            // textureInfo returns 0 on success and fills width, height and a third value; for the
            // indexed texture these read 2, 1 and 1.
            assertEquals(0, a.textureInfo(1, info));
            assertArrayEquals(new int[] {2, 1, 1}, info);
            // The return is the byte count written, width times height times 4: 2 * 1 * 4 = 8;
            // each 0xff byte reads back as -1 in Java.
            assertEquals(8, a.resolveTexture(0, CosmeticAsset.NO_COLORWAY, null, null, size, rgba));
            assertArrayEquals(new int[] {2, 1}, size);
            assertArrayEquals(new byte[] {-1, 0, 0, -1, 0, -1, 0, -1}, rgba);
            // With no colorway, the indexed texels take the slot defaults 112233 and 445566, each
            // with full alpha.
            a.resolveTexture(1, CosmeticAsset.NO_COLORWAY, null, null, size, rgba);
            assertArrayEquals(new byte[] {0x11, 0x22, 0x33, -1, 0x44, 0x55, 0x66, -1}, rgba);
            // Colorway 7 turns slot 1 into aabbcc, and the custom colour 010203 given for slot 2
            // replaces that slot's default.
            a.resolveTexture(1, 7, new int[] {2}, new int[] {0x010203}, size, rgba);
            assertArrayEquals(new byte[] {(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, -1, 1, 2, 3, -1}, rgba);
            // The custom colour for slot 1 wins over colorway 7's aabbcc, so custom colours take
            // precedence over the colorway.
            a.resolveTexture(1, 7, new int[] {1}, new int[] {0x010203}, size, rgba);
            assertArrayEquals(new byte[] {1, 2, 3, -1, 0x44, 0x55, 0x66, -1}, rgba);
            // A seven-byte buffer cannot take 8 bytes, and texture 2 does not exist; both cases
            // return -1 instead of throwing.
            assertEquals(-1, a.resolveTexture(1, 7, null, null, size, new byte[7]));
            assertEquals(-1, a.resolveTexture(2, 7, null, null, size, rgba));
            // The key is equal for equal inputs and changes when any one of texture index,
            // colorway or custom colour changes, as the next three assertions vary one at a time.
            long key = a.textureKey(1, 7, new int[] {2}, new int[] {0x010203});
            assertEquals(key, a.textureKey(1, 7, new int[] {2}, new int[] {0x010203}));
            assertNotEquals(key, a.textureKey(1, 7, new int[] {2}, new int[] {0x010204}));
            assertNotEquals(key, a.textureKey(1, 8, new int[] {2}, new int[] {0x010203}));
            assertNotEquals(key, a.textureKey(0, 7, new int[] {2}, new int[] {0x010203}));
            // Slot and colour arrays of different lengths throw with the same message from both
            // resolveTexture and textureKey.
            assertEquals("2 custom slots for 1 colors", assertThrows(IllegalArgumentException.class,
                    () -> a.resolveTexture(1, 7, new int[] {1, 2}, new int[] {3}, size, rgba)).getMessage());
            assertEquals("2 custom slots for 1 colors", assertThrows(IllegalArgumentException.class,
                    () -> a.textureKey(1, 7, new int[] {1, 2}, new int[] {3})).getMessage());
        }
    }

    @Test
    void givesEffectTexturesAndSounds() {
        try (CosmeticAsset a = parse(TEXT, CosmeticAsset.MODE_CLIENT)) {
            int[] info = new int[3];
            byte[] rgba = new byte[4];
            assertEquals(1, a.effectTextureCount());
            assertEquals(0, a.effectTextureInfo(0, info));
            // The effect texture is 1 by 1 with a third value of 0, and its single texel is white
            // at alpha 0x80.
            assertArrayEquals(new int[] {1, 1, 0}, info);
            assertEquals(4, a.effectTexture(0, rgba));
            assertArrayEquals(new byte[] {-1, -1, -1, (byte) 0x80}, rgba);
            assertEquals(1, a.soundCount());
            // sound returns the text after the sound's name as UTF-8 bytes, and null for an index
            // at or past soundCount.
            assertArrayEquals("ding dong".getBytes(UTF_8), a.sound(0));
            assertNull(a.sound(1));
        }
    }

    @Test
    void nullBytesAndUseAfterClose() {
        // A null byte array fails at once, with the parameter name as the message.
        assertEquals("bytes", assertThrows(NullPointerException.class, () -> CosmeticAsset.parse(null, 0, 0)).getMessage());
        CosmeticAsset a = parse(TEXT, CosmeticAsset.MODE_CLIENT);
        a.close();
        // Closing twice is allowed; afterwards metaJson and sound throw IllegalStateException,
        // while status and loaded still answer.
        a.close();
        assertEquals("cosmetic asset is closed", assertThrows(IllegalStateException.class, a::metaJson).getMessage());
        assertThrows(IllegalStateException.class, () -> a.sound(0));
        assertEquals(CosmeticAsset.STATUS_ASSET, a.status());
        assertTrue(a.loaded());
    }
}
