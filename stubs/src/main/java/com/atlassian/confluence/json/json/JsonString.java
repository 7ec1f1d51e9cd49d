/* Part of the host stand-in (stubs/): a JSON string (null writes null). */
package com.atlassian.confluence.json.json;

import com.google.gson.GsonBuilder;

public class JsonString implements Json {
    private final String value;

    public JsonString(String value) {
        this.value = value;
    }

    @Override
    public String serialize() {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(value);
    }
}
