/* Part of the host stand-in (stubs/): the fields of a blueprint's create dialog, and what its context provider adds. */
package com.atlassian.confluence.plugins.createcontent.api.contextproviders;

import java.util.LinkedHashMap;
import java.util.Map;

public class BlueprintContext {
    private final String spaceKey;
    private final Map<String, Object> map = new LinkedHashMap<>();

    public BlueprintContext(String spaceKey, Map<String, ?> fields) {
        this.spaceKey = spaceKey;
        map.putAll(fields);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
