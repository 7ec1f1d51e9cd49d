/* Part of the host stand-in (stubs/): a JSON array. */
package com.atlassian.confluence.json.json;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class JsonArray implements Json {
    private final List<Json> values = new ArrayList<>();

    public void add(Json value) {
        values.add(value);
    }

    @Override
    public String serialize() {
        return values.stream().map(v -> v == null ? "null" : v.serialize()).collect(Collectors.joining(",", "[", "]"));
    }
}
