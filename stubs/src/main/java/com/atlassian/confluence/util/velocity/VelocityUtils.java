/* Part of the host stand-in (stubs/): renders a Velocity template found on the class path. */
package com.atlassian.confluence.util.velocity;

import standin.Velocity;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.util.Map;

public final class VelocityUtils {
    private VelocityUtils() {
    }

    public static String getRenderedTemplate(String templateName, Map<?, ?> context) {
        StringWriter out = new StringWriter();
        try {
            Velocity.render(templateName, context, out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toString();
    }
}
