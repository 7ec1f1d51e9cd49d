/* Part of the host stand-in (stubs/): the order of a search's results. */
package com.atlassian.confluence.search.v2;

import com.atlassian.confluence.pages.Page;

import java.util.Comparator;

public interface SearchSort {
    enum Order {
        ASCENDING, DESCENDING
    }

    Comparator<Page> comparator();
}
