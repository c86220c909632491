package com.galdaro.nmcorekit.helpers;

import com.galdaro.nmcorekit.helpers.gson.NMBooleanDeserializer;
import com.galdaro.nmcorekit.helpers.gson.NMFloatDeserializer;
import com.galdaro.nmcorekit.helpers.gson.NMIntegerDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONObject;

/**
 * Gson with the kit's deserializers for booleans, integers and floats (boxed and primitive).
 * NMBooleanSerializer (writes 1/0) is not registered: NMBooleanDeserializer reads only true/false,
 * so with it a saved true would load back as false.
 */
public class NMJsonHelper {
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Boolean.class, new NMBooleanDeserializer())
            .registerTypeAdapter(boolean.class, new NMBooleanDeserializer())
            .registerTypeAdapter(Integer.class, new NMIntegerDeserializer())
            .registerTypeAdapter(int.class, new NMIntegerDeserializer())
            .registerTypeAdapter(Float.class, new NMFloatDeserializer())
            .registerTypeAdapter(float.class, new NMFloatDeserializer())
            .create();

    /**
     * Null for null or empty input.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return gson.fromJson(json, cls);
    }

    public static <T> T fromJson(JSONObject json, Class<T> cls) {
        return fromJson(json.toString(), cls);
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
