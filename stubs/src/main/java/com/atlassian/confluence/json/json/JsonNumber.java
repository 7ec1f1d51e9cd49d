/* Part of the host stand-in (stubs/): a JSON number (null writes null). */
package com.atlassian.confluence.json.json;

public class JsonNumber implements Json {
    private final Number value;

    public JsonNumber(Number value) {
        this.value = value;
    }

    @Override
    public String serialize() {
        return String.valueOf(value);
    }
}
