/*
 * Checks MolangRuntime against scripts compiled in a lenient MolangEnv. It covers setting
 * variables, running batches over a query array and a clock, per-script failure flags, and reset.
 * It also checks the order of argument validation and use after close.
 */
package org.melmevik.plusrenderer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MolangRuntimeTest {
    @Test
    void runsScriptsOverQueriesAndTheClock() {
        try (MolangEnv env = new MolangEnv(false)) {
            int speed = env.queryId("speed"), height = env.queryId("height"), x = env.variableId("x");
            int init = env.compile("v.x = 3"), sum = env.compile("q.speed + q.height * v.x");
            int clock = env.compile("q.time * 2"), div = env.compile("1 / (q.speed - 2)");
            try (MolangRuntime rt = new MolangRuntime(env, 7)) {
                // initialize runs the scripts and returns how many ran; v.x = 3 leaves variable x
                // at 3.
                assertEquals(1, rt.initialize(new int[] {init}));
                assertEquals(3f, rt.variable(x));
                float[] q = new float[2], out = new float[4];
                boolean[] failed = new boolean[4];
                q[speed] = 2;
                q[height] = 4;
                // With speed 2, height 4 and x 3, the sum gives 2 + 4 * 3 = 14 and the clock
                // script gives 1.5 * 2 = 3; dividing by 2 - 2 fails and id 99 is unknown, so 2
                // succeed and the failed slots hold 0.
                assertEquals(2, rt.evaluate(new int[] {sum, clock, div, 99}, 4, q, 1.5, out, failed));
                assertArrayEquals(new float[] {14, 3, 0, 0}, out);
                assertArrayEquals(new boolean[] {false, false, true, true}, failed);
                rt.setVariable(x, 1);
                // Only the first exprCount ids run, so div is skipped: 2 + 4 * 1 = 6, and null is
                // accepted for the failure flags.
                assertEquals(1, rt.evaluate(new int[] {sum, div}, 1, q, 0, out, null));
                assertEquals(6f, out[0]);
                rt.reset();
                assertEquals(0f, rt.variable(x));
                // An unknown id makes initialize return -1, and x is left at the 0 that reset gave
                // it.
                assertEquals(-1, rt.initialize(new int[] {init, 99}));
                assertEquals(0f, rt.variable(x));
            }
        }
    }

    @Test
    void evaluateChecksItsArraysAndTheHandleFirst() {
        try (MolangEnv env = new MolangEnv(true); MolangRuntime rt = new MolangRuntime(env, 1)) {
            int[] one = {env.compile("1")};
            // Array sizes are checked in this order: exprIds against exprCount, then out, then
            // failed, each with its own message.
            assertEquals("exprCount 2 is outside exprIds, which holds 1", assertThrows(IllegalArgumentException.class,
                    () -> rt.evaluate(one, 2, null, 0, new float[2], null)).getMessage());
            assertEquals("out holds 0 floats, 1 are needed", assertThrows(IllegalArgumentException.class,
                    () -> rt.evaluate(one, 1, null, 0, new float[0], null)).getMessage());
            assertEquals("failed holds 0 flags, 1 are needed", assertThrows(IllegalArgumentException.class,
                    () -> rt.evaluate(one, 1, null, 0, new float[1], new boolean[0])).getMessage());
            rt.close();
            rt.close();
            // After close the closed check comes first, so even null arrays and a negative count
            // give IllegalStateException.
            assertEquals("MoLang runtime is closed", assertThrows(IllegalStateException.class,
                    () -> rt.evaluate(null, -1, null, 0, null, null)).getMessage());
        }
    }
}
