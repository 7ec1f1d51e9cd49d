/* Part of the host stand-in (stubs/): results by creation date (then by id). */
package com.atlassian.confluence.search.v2.sort;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.search.v2.SearchSort;

import java.util.Comparator;

public class CreatedSort implements SearchSort {
    private final Order order;

    public CreatedSort(Order order) {
        this.order = order;
    }

    @Override
    public Comparator<Page> comparator() {
        Comparator<Page> ascending = Comparator.comparing(Page::getCreationDate).thenComparing(Page::getId);
        return order == Order.DESCENDING ? ascending.reversed() : ascending;
    }
}
