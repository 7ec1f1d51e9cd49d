/* Part of the host stand-in (stubs/): storage-format content that cannot be read. */
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
    public XhtmlException(String message) {
        super(message);
    }
}
