package fr.lanrotec.confluence.plugins.api.model;

/**
 * Pager state of a dashboard, put into the model as "pagingInfo". A new instance means one page
 * or none: no pagination, no page count and no range.
 */
public class PagingInfo {

    private boolean doPaginate;
    private int pageCount;
    private Integer currentPage;
    private String pageBaseLink;
    private int rangeStart;
    private int rangeEnd;

    /**
     * @return true when the template shows the pager
     */
    public boolean isDoPaginate() {
        return doPaginate;
    }

    public void setDoPaginate(boolean doPaginate) {
        this.doPaginate = doPaginate;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(Integer currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * @return the current URL without its page parameters, to which the template appends "&page=N"
     */
    public String getPageBaseLink() {
        return pageBaseLink;
    }

    public void setPageBaseLink(String pageBaseLink) {
        this.pageBaseLink = pageBaseLink;
    }

    /**
     * @return the first page number shown in the pager
     */
    public int getRangeStart() {
        return rangeStart;
    }

    public void setRangeStart(int rangeStart) {
        this.rangeStart = rangeStart;
    }

    /**
     * @return the last page number shown in the pager
     */
    public int getRangeEnd() {
        return rangeEnd;
    }

    public void setRangeEnd(int rangeEnd) {
        this.rangeEnd = rangeEnd;
    }
}
