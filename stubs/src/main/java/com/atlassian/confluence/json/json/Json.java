/* Part of the host stand-in (stubs/): a JSON value that writes itself as text. */
package com.atlassian.confluence.json.json;

public interface Json {
    String serialize();
}
