/* Part of the host stand-in (stubs/): a change applied to content before it is saved as a new version. */
package com.atlassian.confluence.core;

public interface Modification<T> {
    void modify(T content);
}
