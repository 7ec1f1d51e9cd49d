/* Part of the host stand-in (stubs/): one macro of a page body in storage format: its name and parameters. */
package com.atlassian.confluence.xhtml.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroDefinition {
    private final String name;
    private final Map<String, String> parameters;

    public MacroDefinition(String name, Map<String, String> parameters) {
        this.name = name;
        this.parameters = new LinkedHashMap<>(parameters);
    }

    public String getName() {
        return name;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /** A typed value is stored in the body as its text ("true", "12", ...). */
    public void setTypedParameter(String name, Object value) {
        parameters.put(name, String.valueOf(value));
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
