package com.caltenor.mdiJson;

/**
 * Reads and writes one type as JSON; Gson's adapter does the work.
 */
public abstract class TypeAdapter<T> extends com.google.gson.TypeAdapter<T> {
}
