/* Part of the host stand-in (stubs/): a macro module; the host renders it through execute(). */
package com.atlassian.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.util.Map;

public interface Macro {
    String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException;

    BodyType getBodyType();

    OutputType getOutputType();

    enum BodyType {
        NONE, RICH_TEXT
    }

    enum OutputType {
        BLOCK, INLINE
    }
}
