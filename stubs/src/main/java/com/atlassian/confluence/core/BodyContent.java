/* Part of the host stand-in (stubs/): the stored body (storage format) of content, a BODYCONTENT row. */
package com.atlassian.confluence.core;

public class BodyContent {
    private final String body;

    public BodyContent(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
