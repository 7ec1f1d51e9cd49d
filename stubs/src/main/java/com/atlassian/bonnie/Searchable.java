/* Part of the host stand-in (stubs/): content that the host's search finds. */
package com.atlassian.bonnie;

public interface Searchable {
    long getId();
}
