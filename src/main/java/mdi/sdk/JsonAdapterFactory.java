package mdi.sdk;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

/**
 * Builds a TypeAdapter for the requested TypeToken using the given Gson instance.
 */
public interface JsonAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
