package org.melmevik.plusrenderer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.util.zip.CRC32;
import org.junit.jupiter.api.Test;

class RendererTest {
    @Test
    void loadsTheCoreFromItsChecksumFolder() throws Exception {
        new Renderer().close();
        byte[] bytes;
        try (InputStream in = Renderer.class.getResourceAsStream("/natives/plusrenderer/" + Renderer.platform() + "/libplusrenderer_ffi.so")) {
            bytes = in.readAllBytes();
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        File lib = new File(System.getProperty("plusrenderer.natives.dir"), "plusrenderer-" + Long.toHexString(crc.getValue()) + "/libplusrenderer_ffi.so");
        assertEquals(bytes.length, lib.length());
    }

    @Test
    void platformNamesOsAndArch() {
        String os = System.getProperty("os.name"), arch = System.getProperty("os.arch");
        try {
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
        assertEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(2, 1, 7));
        assertNotEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(1, 2, 8));
        assertNotEquals(Renderer.pairSeed(1, 2, 7), Renderer.pairSeed(1, 3, 7));
        assertEquals(Renderer.actorWearer(5, 1), Renderer.actorWearer(5, 1));
        assertNotEquals(Renderer.actorWearer(5, 1), Renderer.actorWearer(5, 2));
        long event = Renderer.eventWearer(5, 1, 0);
        assertNotEquals(event, Renderer.eventWearer(5, 2, 0));
        assertNotEquals(event, Renderer.eventWearer(5, 1, 1));
        assertNotEquals(event, Renderer.eventWearer(5, 1, 0, 0));
        assertNotEquals(Renderer.eventWearer(5, 1, 0, 0), Renderer.eventWearer(5, 1, 0, 1));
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
        assertEquals("renderer is closed", assertThrows(IllegalStateException.class, r::wearerCount).getMessage());
    }
}
