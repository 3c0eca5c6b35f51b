package mdi.sdk;

import java.io.ObjectStreamException;
import java.math.BigDecimal;

/**
 * This class holds a number formatted as a string.  It is useful when making a value
 * to be converted to a strongly-typed value at a later time.
 *
 * <p>The {@link #intValue()}, {@link #longValue()}, {@link #floatValue()},
 * and {@link #doubleValue()} methods will convert from the string to the appropriate
 * numeric type.</p>
 *
 */
public final class LazyNumber extends Number {

    /**
     * Kept as given and parsed on every value call. Text that is not a number throws
     * NumberFormatException at that point.
     */
    public final String numberText;

    /**
     * Creates a new instance of this class.
     *
     * @param valueText the unprocessed number text
     */
    public LazyNumber(String valueText) {
        this.numberText = valueText;
    }

    @Override
    public int intValue() {
        // Tries int, then long cut to its low 32 bits, then BigDecimal. "4294967297" gives 1 and
        // "2.9" gives 2.
        try {
            return Integer.parseInt(this.numberText);
        } catch (NumberFormatException e) {
            // Not an int, try a long next.
        }
        try {
            return (int) Long.parseLong(this.numberText);
        } catch (NumberFormatException ex) {
        }
        // Fall back to BigDecimal for any other number format.
        return new BigDecimal(this.numberText).intValue();
    }

    @Override
    public long longValue() {
        try {
            return Long.parseLong(this.numberText);
        } catch (NumberFormatException e) {
            // Not a long, use BigDecimal as an alternative.
        }
        // BigDecimal accepts decimals and exponents: "1e3" gives 1000 and "7.8" gives 7.
        return new BigDecimal(this.numberText).longValue();
    }

    @Override
    public float floatValue() {
        return Float.parseFloat(this.numberText);
    }

    @Override
    public double doubleValue() {
        return Double.parseDouble(this.numberText);
    }

    @Override
    public String toString() {
        return this.numberText;
    }

    @Override
    public int hashCode() {
        // Equality and hash use the text, so "1" and "1.0" differ even though they are numerically
        // equal.
        return this.numberText.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LazyNumber) {
            LazyNumber other = (LazyNumber) obj;
            return (this.numberText == other.numberText) || (this.numberText.equals(other.numberText));
        }
        return false;
    }

    /**
     * Serializes this value as a BigDecimal, so that the reading side
     * does not need this class.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new BigDecimal(this.numberText);
    }
}
