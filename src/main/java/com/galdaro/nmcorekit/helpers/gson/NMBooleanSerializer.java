/*
 * Gson serializer that writes Booleans as numbers: true becomes 1 and false becomes 0 in the JSON
 * output.
 */
package com.galdaro.nmcorekit.helpers.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class NMBooleanSerializer implements JsonSerializer<Boolean> {

    public JsonElement serialize(Boolean src, Type typeOfSrc,
                                 JsonSerializationContext context) {
        return new JsonPrimitive(src ? 1 : 0);
    }

}
