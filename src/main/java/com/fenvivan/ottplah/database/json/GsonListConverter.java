package com.fenvivan.ottplah.database.json;

import c.b.e.f_2;
import c.b.e.z.a;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Converts a list of strings to and from JSON text through one shared converter and one list type
 * token.
 */
public class GsonListConverter {
    private static final f_2 gson = new f_2();
    /**
     * The anonymous subclass keeps the generic List<String> type, which a plain class literal
     * would lose.
     */
    private static final Type stringListType = new a<List<String>>() {}.e();

    public static String toJson(List<String> list) {
        return gson.r(list);
    }

    public static List<String> fromJson(String json) {
        return (List<String>) gson.j(json, stringListType);
    }
}
