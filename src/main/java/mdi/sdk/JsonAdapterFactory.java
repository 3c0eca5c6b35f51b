package mdi.sdk;

import com.caltenor.mdiJson.MdiJson;
import com.caltenor.mdiJson.TypeAdapter;

/**
 * Builds a TypeAdapter for the requested TypeToken using the given MdiJson instance.
 */
public interface JsonAdapterFactory {
    <T> TypeAdapter<T> create(MdiJson gson, TypeToken<T> type);
}
