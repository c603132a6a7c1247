package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

// Stand-in for Minecraft's JsonHelper.
public class class_3518 {
    private class_3518() {
    }

    // getString
    public static String method_15265(JsonObject object, String element) {
        if (!object.has(element))
            throw new JsonSyntaxException("Missing " + element + ", expected to find a string");
        JsonElement value = object.get(element);
        // Only JSON strings pass here. The game accepts any primitive and gives a number or
        // boolean as its text. Error messages show the value itself rather than its type.
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new JsonSyntaxException("Expected " + element + " to be a string, was " + value);
        return value.getAsString();
    }

    // getString
    public static String method_15253(JsonObject object, String element, String defaultString) {
        return object.has(element) ? method_15265(object, element) : defaultString;
    }

    // getInt
    public static int method_15282(JsonObject object, String element, int defaultInt) {
        if (!object.has(element))
            return defaultInt;
        JsonElement value = object.get(element);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new JsonSyntaxException("Expected " + element + " to be a Int, was " + value);
        return value.getAsInt();
    }

    // getObject
    public static JsonObject method_15296(JsonObject object, String element) {
        if (!object.has(element))
            throw new JsonSyntaxException("Missing " + element + ", expected to find a JsonObject");
        return method_15295(object.get(element), element);
    }

    // asObject
    public static JsonObject method_15295(JsonElement element, String name) {
        if (!element.isJsonObject())
            throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + element);
        return element.getAsJsonObject();
    }

    // getArray
    public static JsonArray method_15261(JsonObject object, String element) {
        if (!object.has(element))
            throw new JsonSyntaxException("Missing " + element + ", expected to find a JsonArray");
        JsonElement value = object.get(element);
        if (!value.isJsonArray())
            throw new JsonSyntaxException("Expected " + element + " to be a JsonArray, was " + value);
        return value.getAsJsonArray();
    }
}
