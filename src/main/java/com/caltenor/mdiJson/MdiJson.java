package com.caltenor.mdiJson;

import com.google.gson.Gson;

/**
 * The SDK's JSON reader and writer, handed on to Gson.
 */
public class MdiJson {
    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
