/*
 * Turns Confluence search results into a list of page IDs as strings, using only the PageManager
 * and SearchManager supplied through its constructor.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.filters;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DiscussionBoardController extends ConfluenceActionSupport {

    private static final long serialVersionUID = 1L;

    private SearchManager searchManager;

    private PageManager pageManager;

    /**
     * This constructor is used by Confluence to perform dependency injection for all services used.
     *
     * @param pageManager   PageManager service of Confluence.
     * @param searchManager SearchManager service of Confluence.
     */
    public DiscussionBoardController(PageManager pageManager, SearchManager searchManager) {
        this.pageManager = pageManager;
        this.searchManager = searchManager;
    }

    /**
     * Converts the hits to entities at their indexed version, loads each one as a Page by its ID
     * and collects that page's ID string, keeping the search-result order. Every hit is expected
     * to resolve to a page.
     */
    protected List<String> parseDiscussion(SearchResults searchResults) {
        List<String> list = new ArrayList<String>();
        List<Searchable> entities = searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
        for (Iterator<Searchable> iterator = entities.iterator(); iterator.hasNext();) {
            Searchable content = iterator.next();
            Page page = pageManager.getPage(content.getId());
            list.add(page.getIdAsString());
        }
        return list;
    }

}
