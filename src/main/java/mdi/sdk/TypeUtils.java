package mdi.sdk;

import com.google.gson.internal.GsonTypes;

import java.lang.reflect.Type;

/**
 * Type operations for TypeToken, handed on to Gson.
 */
public class TypeUtils {
    public static Type canonicalize(Type type) {
        return GsonTypes.canonicalize(type);
    }

    public static Class<?> getRawType(Type type) {
        return GsonTypes.getRawType(type);
    }

    public static boolean equals(Type a, Type b) {
        return GsonTypes.equals(a, b);
    }

    public static String typeToString(Type type) {
        return GsonTypes.typeToString(type);
    }
}
