/* Part of the host stand-in (stubs/): the host's Velocity 2.3 engine; templates come from a plug-in's own resources or the class path. */
package standin;

import com.atlassian.templaterenderer.RenderingException;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Velocity {
    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        // #parse and #include find their templates on the class path
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    private Velocity() {
    }

    /** Renders the template named relative to the plug-in root (the descriptor's URL), else found on the class path. */
    @SuppressWarnings("unchecked")
    public static void render(String name, Map<?, ?> context, Writer out, URL pluginRoot) throws IOException {
        String text = read(name, pluginRoot);
        try {
            ENGINE.evaluate(new VelocityContext((Map<String, Object>) context), out, name, text);
        } catch (RuntimeException e) {
            throw new RenderingException("cannot render " + name + ": " + e.getMessage(), e);
        }
        out.flush();
    }

    private static String read(String name, URL pluginRoot) throws IOException {
        name = name.startsWith("/") ? name.substring(1) : name;
        if (pluginRoot != null) {
            try (InputStream in = new URL(pluginRoot, name).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException notInPlugin) {
                // not one of the plug-in's own files: look on the class path
            }
        }
        URL url = Velocity.class.getClassLoader().getResource(name);
        if (url == null) {
            throw new RenderingException("template not found: " + name, null);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
