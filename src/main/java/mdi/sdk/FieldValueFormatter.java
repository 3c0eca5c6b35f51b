package mdi.sdk;

import java.lang.reflect.Field;

/**
 * Exposes ways to format field values.
 */
public interface FieldValueFormatter {
    /**
     * Describe a given field as a human readable string.
     * @param field Object to describe.
     * @return string representation that describes the given field.
     */
    String describeField(final Field field);
}
