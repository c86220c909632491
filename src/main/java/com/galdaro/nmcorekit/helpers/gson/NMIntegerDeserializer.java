/*
 * Gson deserializer that parses an element's raw JSON text as an int, using 0 for JSON null or for
 * text that parseInt rejects.
 */
package com.galdaro.nmcorekit.helpers.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class NMIntegerDeserializer implements JsonDeserializer<Integer> {

    public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

        int result = 0;

        if (json != null && !json.isJsonNull()) {
            try {
                // 42 gives 42. Text such as 4.0, a quoted number, or a value beyond the int range
                // throws NumberFormatException and leaves 0.
                result = Integer.parseInt(json.toString());
            } catch (NumberFormatException nfe) {
            }
        }

        return result;
    }
}
