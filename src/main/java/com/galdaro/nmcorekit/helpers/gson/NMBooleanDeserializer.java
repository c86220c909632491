/*
 * Gson deserializer that turns an element's raw JSON text into a Boolean. A JSON null or a missing
 * element gives false.
 */
package com.galdaro.nmcorekit.helpers.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NMBooleanDeserializer implements JsonDeserializer<Boolean> {

    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        if (json != null && !json.isJsonNull()) {
            // toString keeps JSON quoting, so only a bare true literal yields true. A quoted
            // string true, and every other value, yields false.
            return Boolean.valueOf(json.toString());
        }

        return false;
    }
}
