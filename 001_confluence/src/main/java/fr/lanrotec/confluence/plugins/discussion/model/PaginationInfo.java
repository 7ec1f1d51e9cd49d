package fr.lanrotec.confluence.plugins.discussion.model;

/**
 * Pager state of the discussion list and board: the current page (1-based, 0 for an empty
 * list), the number of pages and the number of discussions a page.
 */
public class PaginationInfo {
    private final int currentPage;
    private final int pageCount;
    private final int pageSize;

    public PaginationInfo(int currentPage, int pageCount, int pageSize) {
        this.currentPage = currentPage;
        this.pageCount = pageCount;
        this.pageSize = pageSize;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPageSize() {
        return pageSize;
    }
}
