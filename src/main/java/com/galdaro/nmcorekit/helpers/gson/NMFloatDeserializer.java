/*
 * Gson deserializer that parses an element's raw JSON text as a float, falling back to 0 for JSON
 * null or text that won't parse.
 */
package com.galdaro.nmcorekit.helpers.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NMFloatDeserializer implements JsonDeserializer<Float> {

    public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        float result = 0;

        if (json != null && !json.isJsonNull()) {
            try {
                // A number such as 3.5 parses to 3.5. A quoted string keeps its quotes in
                // toString, fails to parse and ends as 0.
                result = Float.parseFloat(json.toString());
            } catch (NumberFormatException nfe) {
            }
        }

        return result;
    }
}
