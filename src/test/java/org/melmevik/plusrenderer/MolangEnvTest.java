/*
 * Checks how MolangEnv hands out ids and reports problems. Queries and variables get ids in
 * first-seen order, and scripts compile to sequential ids. Failed compiles collect warnings, and
 * strict mode rejects unknown queries while lenient mode registers them. Closing twice is allowed,
 * and a closed env refuses to build a runtime.
 */
package org.melmevik.plusrenderer;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MolangEnvTest {
    @Test
    void compilesScriptsAndNamesIds() {
        try (MolangEnv env = new MolangEnv(true)) {
            // The q. and query. prefixes name the same query, so both give id 0.
            assertEquals(0, env.queryId("q.speed"));
            assertEquals(0, env.queryId("query.speed"));
            // Compiling registers variable x as id 0, reachable through both the v. and variable.
            // spellings.
            assertEquals(0, env.compile("v.x = q.speed * 2; variable.x + 1;"));
            assertEquals(1, env.compile("-(q.time) / 2"));
            assertEquals(0, env.variableId("variable.x"));
            assertEquals(1, env.variableId("v.y"));
            assertEquals(2, env.queryCount());
            assertEquals(2, env.variableCount());
            assertArrayEquals(new String[0], env.warnings());
            // A failed compile returns -1 and appends a warning with the character offset and the
            // source; q.height is unknown because only speed and time were registered in this
            // strict env.
            assertEquals(-1, env.compile("1 +"));
            assertEquals(-1, env.compile("q.height"));
            assertEquals(-1, env.compile("v.x = 1 v.y"));
            assertArrayEquals(new String[] {"unexpected end at 3 in '1 +'", "unknown query at 8 in 'q.height'",
                    "expected ';' at 9 in 'v.x = 1 v.y'"}, env.warnings());
        }
    }

    @Test
    void unknownQueriesWarnOutsideStrictMode() {
        try (MolangEnv env = new MolangEnv(false)) {
            // Outside strict mode the unknown query still compiles and becomes query 0, and a
            // warning names it.
            assertEquals(0, env.compile("q.height"));
            assertArrayEquals(new String[] {"unknown query q.height"}, env.warnings());
            assertEquals(0, env.queryId("height"));
        }
    }

    @Test
    void closedEnvThrows() {
        MolangEnv env = new MolangEnv(true);
        env.close();
        env.close();
        assertEquals("MoLang env is closed", assertThrows(IllegalStateException.class, env::warnings).getMessage());
        assertThrows(IllegalStateException.class, () -> new MolangRuntime(env, 1));
    }
}
