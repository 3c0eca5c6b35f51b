package mdi.sdk;

import java.util.Objects;

public class TypeResolver {
    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }
}
