/*
 * Shows the calling order a host follows with each native-backed type. Parse an asset first, then
 * hand it to a Renderer or Nameplates, then read back the results. Every native object is opened
 * in try-with-resources, so it is closed when its block ends. The MolangRuntime is opened inside
 * the MolangEnv it was built from and closes first.
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Arrays;
import org.melmevik.plusrenderer.CosmeticAsset;
import org.melmevik.plusrenderer.MolangEnv;
import org.melmevik.plusrenderer.MolangRuntime;
import org.melmevik.plusrenderer.NameplateAsset;
import org.melmevik.plusrenderer.Nameplates;
import org.melmevik.plusrenderer.Renderer;

/** A host's part: preview a cosmetic, run MoLang and draw a nameplate, printing what the calls computed. */
public class Example {
    public static void main(String[] args) {
        // The texture line gives width 2, height 2 and then one RGBA hex value per texel, four in
        // all.
        byte[] hat = "cosmetic\nname Hat\ntexture 2 2 ff0000ff ff0000ff 00ff00ff 00ff00ff\n".getBytes(UTF_8);
        try (Renderer renderer = new Renderer(); CosmeticAsset asset = CosmeticAsset.parse(hat, CosmeticAsset.MODE_CLIENT, 1)) {
            System.out.println(asset.metaJson());
            renderer.loadPlayer(0, false);
            renderer.loadAsset(1, asset);
            renderer.loadAnimation(1, "{\"animation_length\": 2}");
            // play starts slot 1's animation at clock 0, pose samples it at 0.5 seconds, and build
            // then lays out quads at clock 0.5.
            renderer.play(1, 0.0);
            renderer.pose(0.5);
            System.out.println(renderer.build(30, 10, 4, 1, 256, 256, 0.5) + " quads, runs " + Arrays.toString(renderer.runs())
                    + ", first vertex " + Arrays.toString(Arrays.copyOf(renderer.positions(), 3)));
        }
        try (MolangEnv env = new MolangEnv(true)) {
            float[] queries = new float[1], out = new float[1];
            // queryId must run before compile, because a strict env rejects scripts that name an
            // unregistered query; the first query gets id 0, so a one-float array is enough.
            queries[env.queryId("speed")] = 3;
            int script = env.compile("q.speed * 2 + 1");
            try (MolangRuntime runtime = new MolangRuntime(env, 7)) {
                // With speed 3 and clock 0 the script gives 3 * 2 + 1 = 7, which is written to
                // out[0]; null is passed for the per-script failure flags.
                runtime.evaluate(new int[] {script}, 1, queries, 0, out, null);
                System.out.println(out[0]);
            }
        }
        byte[] plate = "nameplate\nlayer 1 ff336699\n".getBytes(UTF_8);
        try (Nameplates nameplates = new Nameplates(); NameplateAsset asset = NameplateAsset.parse(plate, NameplateAsset.MODE_CLIENT, 2)) {
            int[] tag = new int[Nameplates.TAG_INTS];
            tag[Nameplates.TAG_ASSET] = nameplates.addAsset(asset);
            tag[Nameplates.TAG_FLAGS] = Nameplates.FLAG_DISPLAY;
            tag[Nameplates.TAG_LINE_COUNT] = 1;
            tag[Nameplates.TAG_ALIGN] = Nameplates.ALIGN_CENTER;
            tag[Nameplates.TAG_GLYPH_COUNT] = 2;
            // neededWords sizes the output from the tag array and tag count, so frame is never
            // handed an array that is too small.
            int[] out = new int[nameplates.neededWords(tag, 1)];
            nameplates.frame(0, new long[] {42}, 1, tag, new float[Nameplates.SIGNAL_FLOATS], new float[] {0, 6, 6, 5}, new int[0], out);
            System.out.println(Arrays.toString(Arrays.copyOfRange(out, Nameplates.OUT_HEADER, Nameplates.OUT_HEADER + Nameplates.TAG_INTS)));
        }
    }
}
