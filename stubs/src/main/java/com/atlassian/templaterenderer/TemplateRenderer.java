/* Part of the host stand-in (stubs/): renders a plug-in's Velocity templates (its own resources first, then the class path). */
package com.atlassian.templaterenderer;

import com.atlassian.confluence.util.i18n.I18NBean;

import standin.Velocity;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class TemplateRenderer {
    private final URL pluginRoot;

    /** @param pluginRoot the plug-in's descriptor URL, against which template names resolve; null for the class path only */
    public TemplateRenderer(URL pluginRoot) {
        this.pluginRoot = pluginRoot;
    }

    /** Renders the template on the context, plus the host's texts as "i18n" when the context has none. */
    public void render(String templateName, Map<String, Object> context, Writer writer) throws RenderingException, IOException {
        Map<String, Object> all = new HashMap<>(context);
        all.putIfAbsent("i18n", new I18NBean());
        Velocity.render(templateName, all, writer, pluginRoot);
    }
}
