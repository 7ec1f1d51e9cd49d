/* Part of the host stand-in (stubs/): what a macro knows of the content it is rendered in. */
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.renderer.PageContext;

public interface ConversionContext {
    PageContext getPageContext();

    String getSpaceKey();
}
