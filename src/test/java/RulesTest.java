/*
 * Calls GameCanvas statics directly by reflection to check the length-prefixed string table and
 * the key-to-mask mapping.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Rules the start rests on, called on the game's own static code: the string index and the key
 * masks.
 */
public class RulesTest {
    /**
     * Matches by name and parameter count only and invokes with a null target, so only static
     * methods can be reached; among overloads with equal counts, the first one found is used.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void theStringIndexSplitsLengthPrefixedRecords() throws Exception {
        call("clearStrings");
        // Each record is a two-byte length, low byte first, then that many bytes: 3 gives "abc", 0
        // gives "", and 2 gives the UTF-8 pair C3 A9, "é". The text of each string starts at 2, 7
        // and 9.
        call("buildStringIndex", (Object) new byte[] { 3, 0, 'a', 'b', 'c', 0, 0, 2, 0, (byte) 0xC3, (byte) 0xA9 });
        assertArrayEquals(new short[] { 2, 7, 9, 13, 11 }, (short[]) get("stringOffsets"));
        assertArrayEquals(new String[] { "abc", "", "\u00e9" }, (String[]) call("getStrings", 0, 2));
        // An index past the three strings, and any index after clearStrings, yields the empty
        // string.
        assertEquals("", call("getString", 9));
        call("clearStrings");
        assertEquals("", call("getString", 0));
    }

    @Test
    public void keysMapToTheirMasks() throws Exception {
        // one key a branch: digits, '*', '#', fire, the four arrows, the soft keys, any other
        int[][] cases = { { 53, 32 }, { 42, 262144 }, { 35, 524288 }, { -26, 16384 },
            { -59, 1024 }, { -60, 2048 }, { -61, 4096 }, { -62, 8192 }, { -1, 32768 }, { -4, 65536 }, { 65, 0 } };
        for (int[] c : cases) {
            assertEquals("key " + c[0], c[1], call("keyToMask", c[0]));
        }
    }
}
