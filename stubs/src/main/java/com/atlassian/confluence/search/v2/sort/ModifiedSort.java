/* Part of the host stand-in (stubs/): results by last modification date (then by id). */
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class ModifiedSort implements SearchSort {
    private final Order order;

    public ModifiedSort(Order order) {
        this.order = order;
    }

    @Override
    public Comparator<Page> comparator() {
        Comparator<Page> ascending = Comparator.comparing(Page::getLastModificationDate).thenComparing(Page::getId);
        return order == Order.DESCENDING ? ascending.reversed() : ascending;
    }
}
