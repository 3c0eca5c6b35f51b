/*
 * Tests TypeToken equality between a type captured by an anonymous subclass and one built from a
 * reflected generic Type, its failure without a type argument, and LazyNumber's conversions from
 * number text.
 */
package mdi.sdk;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

public class JsonTypesTest {
    @Test
    public void typeTokensForTheSameTypeAreEqual() throws Exception {
        TypeToken<List<String>> captured = new TypeToken<List<String>>() {
        };
        TypeToken<List<String>> fromType = new TypeToken<>(
                JsonTypesTest.class.getDeclaredMethod("listOfStrings").getGenericReturnType());

        assertEquals(captured, fromType);
        assertEquals(captured.hashCode(), fromType.hashCode());
        assertEquals(List.class, captured.rawClass);
        assertEquals("java.util.List<java.lang.String>", captured.toString());
        assertNotEquals(captured, new TypeToken<Map<String, String>>() {
        });
    }

    @SuppressWarnings("unused")
    private static List<String> listOfStrings() {
        return null;
    }

    @Test
    public void typeTokenWithoutTypeArgumentFails() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> new TypeToken<String>());
        assertEquals("Missing type parameter.", error.getMessage());
    }

    @Test
    public void lazyNumberFallsBackFromIntToLongToBigDecimal() {
        assertEquals(42, new LazyNumber("42").intValue());
        // 4294967297 is 2^32 + 1, too big for int, and intValue gives its low 32 bits, 1; 2.9 and
        // 7.8 are truncated toward zero.
        assertEquals(1, new LazyNumber("4294967297").intValue());
        assertEquals(2, new LazyNumber("2.9").intValue());
        assertEquals(1000L, new LazyNumber("1e3").longValue());
        assertEquals(7L, new LazyNumber("7.8").longValue());
        // 1 and 1.0 are not equal even though their values match.
        assertNotEquals(new LazyNumber("1"), new LazyNumber("1.0"));
        assertThrows(NumberFormatException.class, () -> new LazyNumber("abc").longValue());
    }
}
