/*
 * Converts a list of strings to a JSON array string and back, using one shared Gson instance; the
 * stored TypeToken type lets fromJson return a List of String elements despite generic erasure.
 */
package com.fenvivan.ottplah.database.json;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class GsonListConverter {
    private static final Gson gson = new Gson();
    private static final Type stringListType = new TypeToken<List<String>>() {}.getType();

    public static String toJson(List<String> list) {
        return gson.toJson(list);
    }

    public static List<String> fromJson(String json) {
        return (List<String>) gson.fromJson(json, stringListType);
    }
}
