/*
 * Holds a canonical generic Type, taken either from an anonymous subclass's type argument or from
 * an explicit Type, and caches its raw class and hash. Equality compares full types through
 * GsonTypes.
 */
package mdi.sdk;

import com.google.gson.internal.GsonTypes;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

public class TypeToken<T> {
    /**
     * Type and its hash for {@code TypeToken}.
     */
    public final Type type;
    public final int hash;
    public final Class<? super T> rawClass;

    @SuppressWarnings("unchecked")
    public TypeToken() {
        // getClass() is the subclass; e.g. new TypeToken<List<String>>(){} yields List<String>
        // with rawClass List.
        this.type = extractTypeArgument(getClass());
        this.rawClass = (Class<? super T>) GsonTypes.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    /**
     * Extracts the type argument from the (T) part.
     *
     * @throws RuntimeException when there's no type parameter present.
     */
    public static Type extractTypeArgument(final Class<?> cls) {
        final Type superClass = cls.getGenericSuperclass();
        // A plain new TypeToken() has a non-generic superclass, so it throws here.
        if (superClass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }

        // Only the first type argument is taken.
        return GsonTypes.canonicalize(((ParameterizedType) superClass).getActualTypeArguments()[0]);
    }

    @SuppressWarnings("unchecked")
    public TypeToken(final Type type) {
        this.type = GsonTypes.canonicalize(Objects.requireNonNull(type));
        this.rawClass = (Class<? super T>) GsonTypes.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    @Override
    public final boolean equals(final Object other) {
        // List<String> and List<Integer> share a raw class but are not equal.
        return other instanceof TypeToken && GsonTypes.equals(this.type, ((TypeToken<?>) other).type);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return GsonTypes.typeToString(this.type);
    }
}
