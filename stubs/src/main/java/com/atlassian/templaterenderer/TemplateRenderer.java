/* Part of the host stand-in (stubs/): renders a plug-in's Velocity templates (its own resources first, then the class path). */
package com.atlassian.templaterenderer;

import standin.Velocity;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

public class TemplateRenderer {
    private final URL pluginRoot;

    /** @param pluginRoot the plug-in's descriptor URL, against which template names resolve; null for the class path only */
    public TemplateRenderer(URL pluginRoot) {
        this.pluginRoot = pluginRoot;
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        Velocity.render(templateName, context, writer, pluginRoot);
    }
}
