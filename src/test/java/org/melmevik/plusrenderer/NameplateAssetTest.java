/*
 * Checks NameplateAsset parsing and its JSON descriptions, and shader generation for each dialect.
 * It also covers MoLang checks made through static methods without an asset, and use after close.
 * TEXT declares layers in bands 1 and 3, one script and one 1 by 1 texture. parse gives each asset
 * client mode and identity 9.
 */
package org.melmevik.plusrenderer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;
import static org.melmevik.plusrenderer.NameplateAsset.*;

import org.junit.jupiter.api.Test;

class NameplateAssetTest {
    static final String TEXT = "nameplate\nname Gold\nlayer 1 ff336699\nlayer 3 80ffffff\nmolang 3 v.glow = q.time * 2\ntexture 1 1 ff0000ff\n";

    static NameplateAsset parse(String text, String... capabilities) {
        return NameplateAsset.parse(text.getBytes(UTF_8), MODE_CLIENT, 9, capabilities);
    }

    static int status(String text, String... capabilities) {
        try (NameplateAsset a = parse(text, capabilities)) {
            return a.status();
        }
    }

    @Test
    void parsesAndDescribesANameplate() {
        try (NameplateAsset a = parse(TEXT)) {
            assertEquals(STATUS_ASSET, a.status());
            assertTrue(a.loaded());
            assertEquals("[]", a.issuesJson());
            // Counts follow TEXT: two layer lines, one molang line, one texture line and no
            // oneshot lines.
            assertEquals("{\"layers\":2,\"scripts\":1,\"textures\":1,\"oneShots\":0}", a.analyzeJson());
            assertTrue(a.metaJson().startsWith("{\"name\":\"Gold\",\"mode\":0,\"identity\":9,"));
            int[] size = new int[2];
            byte[] rgba = new byte[4];
            assertEquals(1, a.textureCount());
            assertEquals(4, a.texture(0, size, rgba));
            assertArrayEquals(new int[] {1, 1}, size);
            assertArrayEquals(new byte[] {-1, 0, 0, -1}, rgba);
            // An index at or past textureCount returns -1.
            assertEquals(-1, a.texture(1, size, rgba));
        }
        assertEquals(STATUS_INVALID, status("cosmetic\n"));
        // A legacy line, a script that does not compile and a cosmetic header all make a nameplate
        // invalid, whereas CosmeticAsset reports legacy as its own status.
        assertEquals(STATUS_INVALID, status("nameplate\nlegacy\n"));
        assertEquals(STATUS_INVALID, status("nameplate\nmolang 3 1 +\n"));
        assertEquals(STATUS_SKIPPED, status("nameplate\nrequires shaders\n"));
        assertEquals(STATUS_ASSET, status("nameplate\nrequires shaders\n", "shaders"));
    }

    @Test
    void writesShadersForEveryDialect() {
        // One marker per dialect, indexed by dialect number, each text the assertion expects in
        // that dialect's shaders.
        String[] marks = {"#version 330 core\nout", "uniform Plate", "#version 150", "gl_FragColor", "precision mediump", "half4 main"};
        try (NameplateAsset a = parse(TEXT)) {
            for (int d = 0; d < DIALECT_COUNT; d++) {
                // The JSON escapes newlines as backslash n, and the replace turns them back so
                // markers that span a line break can match.
                String json = a.shadersJson(d).replace("\\n", "\n");
                assertTrue(json.contains(marks[d]), json);
                // Colours are written as floats with three decimals: for ff336699, 0x33 / 255 =
                // 0.200, 0x66 / 255 = 0.400, 0x99 / 255 = 0.600 and alpha 0xff = 1.000.
                assertTrue(json.contains("{\"band\":1,") && json.contains("(0.200, 0.400, 0.600, 1.000)"), json);
                // For 80ffffff the alpha is 0x80 / 255 = 0.502.
                assertTrue(json.contains("{\"band\":3,") && json.contains("(1.000, 1.000, 1.000, 0.502)"), json);
                // Every dialect except SkSL carries a version directive.
                assertEquals(d != DIALECT_SKSL, json.contains("#version"));
                assertEquals("[]", a.dialectIssuesJson(d));
            }
            // An out-of-range dialect gives an empty shader list and one issue naming the number.
            assertEquals("[]", a.shadersJson(DIALECT_COUNT));
            assertEquals("[{\"dialect\":6,\"text\":\"no dialect 6\"}]", a.dialectIssuesJson(DIALECT_COUNT));
        }
        try (NameplateAsset a = parse("nameplate\n" + "layer 0 ff000000\n".repeat(9))) {
            // Nine layers exceed compat_130's limit of eight and raise an issue there, while
            // core_330 accepts them.
            assertEquals("[{\"dialect\":\"compat_130\",\"text\":\"9 layers, the dialect takes 8\"}]", a.dialectIssuesJson(DIALECT_COMPAT_130));
            assertEquals("[]", a.dialectIssuesJson(DIALECT_CORE_330));
        }
    }

    @Test
    void checksMolangWithoutAnAsset() {
        String constants = NameplateAsset.constantsJson();
        assertTrue(constants.contains("\"slot_color\":1") && constants.contains("\"over_text\":3") && constants.contains("\"sksl\":5"), constants);
        // checkMolangJson needs no asset; it compiles against a context and lists the queries and
        // variables in the order the source uses them.
        assertEquals("{\"compiles\":true,\"issues\":[],\"queries\":[\"time\",\"speed\"],\"variables\":[\"glow\"]}",
                NameplateAsset.checkMolangJson("v.glow = q.time + q.speed", MOLANG_MATERIAL));
        // An unknown context 9 adds its own issue after the compile error, and both lists stay
        // empty.
        assertEquals("{\"compiles\":false,\"issues\":[\"unexpected end at 3 in '1 +'\",\"no context 9\"],\"queries\":[],\"variables\":[]}",
                NameplateAsset.checkMolangJson("1 +", 9));
        assertEquals("source", assertThrows(NullPointerException.class, () -> NameplateAsset.checkMolangJson(null, 0)).getMessage());
    }

    @Test
    void closedAssetThrows() {
        NameplateAsset a = parse(TEXT);
        a.close();
        a.close();
        // loaded still answers after close, but shadersJson throws.
        assertEquals("nameplate asset is closed", assertThrows(IllegalStateException.class, () -> a.shadersJson(0)).getMessage());
        assertTrue(a.loaded());
    }
}
