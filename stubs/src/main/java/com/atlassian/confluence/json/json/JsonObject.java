/* Part of the host stand-in (stubs/): a JSON object; properties keep their order. */
package com.atlassian.confluence.json.json;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonObject implements Json {
    private final Map<String, Json> properties = new LinkedHashMap<>();

    public void setProperty(String name, String value) {
        properties.put(name, new JsonString(value));
    }

    public void setProperty(String name, Number value) {
        properties.put(name, new JsonNumber(value));
    }

    public void setProperty(String name, Json value) {
        properties.put(name, value);
    }

    @Override
    public String serialize() {
        return properties.entrySet().stream()
                .map(e -> new JsonString(e.getKey()).serialize() + ":" + (e.getValue() == null ? "null" : e.getValue().serialize()))
                .collect(Collectors.joining(",", "{", "}"));
    }
}
