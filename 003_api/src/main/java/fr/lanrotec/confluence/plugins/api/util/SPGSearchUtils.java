/*
 * Finds Confluence pages through the v2 search API by combining label, space, full-text, creator,
 * date and macro-usage criteria, and returns raw SearchResults, page entities, page ids, pages
 * grouped by space or the spaces involved. Every public entry point builds its criteria with
 * buildCommonQuerySetForPageSearch, adds its own queries, and goes through the private
 * performPageSearch. That method ANDs the set, picks a ContentSearch constructor by reflection
 * according to the running Confluence version, and runs the search. Single-batch searches are
 * capped at 500 hits unless a positive limit with a non-negative offset is given, while
 * performAllPagesSearch follows next-page tokens to gather every batch. Components are fetched
 * from ContainerManager on each call and no state is kept; a failed search is logged and comes
 * back as null, which callers turn into empty lists.
 */
package fr.lanrotec.confluence.plugins.api.util;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;
import com.atlassian.confluence.rpc.NotPermittedException;
import com.atlassian.confluence.search.service.ContentTypeEnum;
import com.atlassian.confluence.search.v2.ContentSearch;
import com.atlassian.confluence.search.v2.InvalidSearchException;
import com.atlassian.confluence.search.v2.SearchManager;
import com.atlassian.confluence.search.v2.SearchQuery;
import com.atlassian.confluence.search.v2.SearchResult;
import com.atlassian.confluence.search.v2.SearchResults;
import com.atlassian.confluence.search.v2.SearchSort;
import com.atlassian.confluence.search.v2.SearchTokenExpiredException;
import com.atlassian.confluence.search.v2.SearchWithToken;
import com.atlassian.confluence.search.v2.query.BooleanQuery;
import com.atlassian.confluence.search.v2.query.ContentTypeQuery;
import com.atlassian.confluence.search.v2.query.CreatorQuery;
import com.atlassian.confluence.search.v2.query.DateRangeQuery;
import com.atlassian.confluence.search.v2.query.InSpaceQuery;
import com.atlassian.confluence.search.v2.query.LabelQuery;
import com.atlassian.confluence.search.v2.query.MacroUsageQuery;
import com.atlassian.confluence.search.v2.query.MultiTextFieldQuery;
import com.atlassian.confluence.search.v2.sort.CreatedSort;
import com.atlassian.confluence.search.v2.sort.ModifiedSort;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.spring.container.ContainerManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers; every method looks up the Confluence components it needs from
 * ContainerManager on each call.
 */
public class SPGSearchUtils {

  private static final Logger log = LoggerFactory.getLogger(SPGSearchUtils.class);

  
  /**
   * Returns the ids of pages carrying every given label, or null when no additional labels are
   * given, even if a main label is; offset 0 with limit -1 hits the 500 cap, so at most 500 ids
   * come back.
   */
  public static Long[] getPagesIdsForLabel(String mainLabel, String additionnalLabels, String spaceKey) {

    if (additionnalLabels == null || additionnalLabels.trim().isEmpty()) {
      return null;
    }

    List<Searchable> entities = searchPagesForLabels(mainLabel, additionnalLabels, spaceKey, 0, -1);

    List<Long> pageIdsList = new ArrayList<Long>();
    for (Searchable content : entities) {
      // The cast holds because the query set always carries a page content-type query.
      pageIdsList.add(((Page) content).getId());
    }

    return pageIdsList.toArray(new Long[pageIdsList.size()]);
  }
  
  // Search pages having the labels in one space
  public static List<Searchable> searchPagesForLabels(String mainLabel, String additionnalLabels, String spaceKey, int startOffset, int maxResults) {
    SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");
    // Arrays.asList wraps the single key, so the search is limited to that one space,
    // newest-modified first.
    SearchResults searchResults = performPageSearch(mainLabel, additionnalLabels, null, Arrays.asList(spaceKey), startOffset, maxResults);
    // A null result means the search could not be built or failed, and it is reported here as no
    // pages.
    if (searchResults == null) {
      return new ArrayList<Searchable>();
    }
    return searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
  }

  // Method that check if there is pages with labels in a specific space
  public static boolean hasPagesWithLabels(String mainLabel, String additionnalLabels, String spaceKey) {
    boolean hasPagesWithLabel = false;
    // An offset of -1 makes the cap rule choose a limit of 500; only whether any hit exists
    // matters here.
    SearchResults searchResults = performPageSearch(mainLabel, additionnalLabels, null, Arrays.asList(spaceKey), -1, -1);
    if (searchResults != null && searchResults.size() > 0) {
      hasPagesWithLabel = true;
    }
    return hasPagesWithLabel;
  }

  // Search pages having the labels, in one space or in all spaces when no space key is given
  public static List<Searchable> searchPagesForLabels(String mainLabel, String additionnalLabels, String spaceKey) {

    SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");
    SearchResults searchResults = null;
    // A null or empty key leaves out every InSpaceQuery, so the same label search spans all
    // spaces.
    if (spaceKey != null && !spaceKey.isEmpty()) {
      searchResults = performPageSearch(mainLabel, additionnalLabels, null, Arrays.asList(spaceKey), 0, -1);
    } else {
      searchResults = performPageSearch(mainLabel, additionnalLabels, null, null, 0, -1);
    }
    if (searchResults == null) {
      return new ArrayList<Searchable>();
    }
    return searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
  }

  /**
   * Unlike the capped searches, this goes through performAllPagesSearch, which keeps fetching
   * next-page batches, so it is not limited to the first 500 pages.
   */
  public static List<Page> searchPagesWithLabelInSpace(String mainLabel, String additionnalLabels, String spaceKey) {
    Set<SearchQuery> querySet = buildCommonQuerySetForPageSearch(mainLabel, additionnalLabels, Arrays.asList(spaceKey));
    SearchSort searchSort = new ModifiedSort(SearchSort.Order.DESCENDING);
    return performAllPagesSearch(querySet, searchSort, 0, -1);
  }

  /**
   * Groups every matching page, across all batches, by space key; each list keeps the
   * newest-modified-first order because pages are appended in result order, while the map itself
   * has no key order.
   */
  public static Map<String, List<Page>> searchAllPagesForLabels(String mainLabel, String additionnalLabels) {

    Map<String, List<Page>> pagesBySpace = new HashMap<String, List<Page>>();

    Set<SearchQuery> querySet = buildCommonQuerySetForPageSearch(mainLabel, additionnalLabels, null);
    SearchSort searchSort = new ModifiedSort(SearchSort.Order.DESCENDING);

    List<Page> pageList = performAllPagesSearch(querySet, searchSort, 0, -1);
    String currentSpaceKey;
    List<Page> foundPagesPerSpaceList;
    for (Page foundPage : pageList) {
      currentSpaceKey = foundPage.getSpaceKey();
      foundPagesPerSpaceList = pagesBySpace.get(currentSpaceKey);
      // First space page found
      if (foundPagesPerSpaceList == null) {
        // The assignment inside put both registers the new list and keeps it for the add below.
        pagesBySpace.put(currentSpaceKey, foundPagesPerSpaceList = new ArrayList<Page>());
      }
      foundPagesPerSpaceList.add(foundPage);
    }

    return pagesBySpace;
  }

  public static List<Space> searchSpacesForPageLabels(String mainLabel, String additionnalLabels) {
    List<Space> spaceList = new ArrayList<Space>();
    SpaceManager spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
    // Only one batch is read here, so spaces are collected from at most the first 500 matching
    // pages.
    SearchResults searchResults = performPageSearch(mainLabel, additionnalLabels, null, null, 0, -1);
    if (searchResults == null) {
      return new ArrayList<Space>();
    }

    // The set removes repeated keys, e.g. three hits in space A and one in B give two spaces; list
    // order follows the set's iteration, not the search order.
    Set<String> spaceKeySet = new HashSet<String>();
    for (SearchResult searchResult : searchResults.getAll()) {
      spaceKeySet.add(searchResult.getSpaceKey());
    }

    for (String spaceKey : spaceKeySet) {
      spaceList.add(spaceManager.getSpace(spaceKey));
    }

    return spaceList;
  }

  /**
   * Full text, when not empty, must match in either the title or the body field, on top of the
   * label and space criteria.
   */
  public static SearchResults performPageSearch(String mainLabel, String additionnalLabels, String fullText, List<String> spaceKeyList, int startOffset,
      int maxResults) {
    Set<SearchQuery> querySet = buildCommonQuerySetForPageSearch(mainLabel, additionnalLabels, spaceKeyList);

    if (fullText != null && !fullText.isEmpty()) {
      querySet.add(new MultiTextFieldQuery(fullText, new String[] { "title", "contentBody" }));
    }

    SearchSort searchSort = new ModifiedSort(SearchSort.Order.DESCENDING);

    return performPageSearch(querySet, searchSort, startOffset, maxResults);
  }

  public static SearchResults performPageSearch(String mainLabel, String additionnalLabels, List<String> spaceKeyList, int startOffset, int maxResults,
      String creator, Date start, Date end) {
    Set<SearchQuery> querySet = buildCommonQuerySetForPageSearch(mainLabel, additionnalLabels, spaceKeyList);

    if (creator != null)
      querySet.add(new CreatorQuery(creator));

    // The range is added only when both ends are given and includes both bounds on the
    // last-modified date; a single given bound is ignored.
    if (start != null && end != null)
      querySet.add(new DateRangeQuery(start, end, true, true, DateRangeQuery.DateRangeQueryType.MODIFIED));

    SearchSort searchSort = new ModifiedSort(SearchSort.Order.DESCENDING);

    return performPageSearch(querySet, searchSort, startOffset, maxResults);
  }
  
  /**
   * Among up to 500 pages of the space that use the macro, oldest-created first, returns the first
   * one that has a sidebar quick link in that space; null when none is linked or no page uses the
   * macro.
   */
  public static Searchable getIndexPage(String macroName, String spaceKey, SidebarLinkService sidebarLinkService) {
	  SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");

	  Searchable indexPage = null;
	  SearchResults searchResults = performPageSearch(macroName, Arrays.asList(spaceKey), 0, 500);
	  if (searchResults != null && searchResults.size() > 0) {
		  List<Searchable> entities = searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
		  try {
			  Iterator<Searchable>  it = entities.iterator();
			  boolean indexFound = false;
			  // The loop stops at the first linked page, so the oldest linked page wins, e.g. if
			  // the second and fourth pages are linked the second is returned.
			  while (indexFound == false && it.hasNext()) {
				  Searchable entity = it.next();
				  if (sidebarLinkService.hasQuickLink(spaceKey, entity.getId())) {
					  indexPage = entity;
					  indexFound = true;
				  }
			  }
		  
		  } catch (NotPermittedException e) {
			  log.error(e.toString());
			  log.error("considering the first created page containing the macro " + macroName + " as the index page");
			  // Because results are sorted by creation date ascending, index 0 is the
			  // earliest-created page using the macro, taken even if the loop had already checked
			  // other pages.
			  indexPage = entities.get(0);
		  }
	  }
	  return indexPage;
  }

  /**
   * No label criteria are set, so the query is only space, page type and, when a name is given,
   * macro usage; an empty name matches every page of the spaces.
   */
  public static SearchResults performPageSearch(String macroName, List<String> spaceKeyList, int startOffset, int maxResults) {
    Set<SearchQuery> querySet = buildCommonQuerySetForPageSearch(null, null, spaceKeyList);

    if (macroName != null && !macroName.isEmpty()) {
      querySet.add(new MacroUsageQuery(macroName));
    }

    // Oldest-created first, which getIndexPage relies on for both its choice and its fallback.
    SearchSort searchSort = new CreatedSort(SearchSort.Order.ASCENDING);

    return performPageSearch(querySet, searchSort, startOffset, maxResults);
  }

  /**
   * Builds the criteria shared by every search; they are later ANDed, so a page must carry the
   * main label and each additional label.
   */
  private static Set<SearchQuery> buildCommonQuerySetForPageSearch(String mainLabel, String additionnalLabels, List<String> spaceKeyList) {
    Set<SearchQuery> querySet = new HashSet<SearchQuery>();
    if (mainLabel != null) {
      querySet.add(new LabelQuery(mainLabel));
    }

    if (additionnalLabels != null && !additionnalLabels.isEmpty()) {
      // Additional labels are split on single spaces, e.g. "a b" adds a LabelQuery for a and one
      // for b beside the main label.
      for (String labelParam : additionnalLabels.split(" ")) {
        querySet.add(new LabelQuery(labelParam));
      }
    }

    if (spaceKeyList != null) {
      for (String spaceKey : spaceKeyList) {
        querySet.add(new InSpaceQuery(spaceKey));
      }
    }

    // Every method that casts entities to Page depends on this query being present.
    querySet.add(new ContentTypeQuery(ContentTypeEnum.PAGE)); // Only for pages, not blog posts

    return querySet;
  }

  /**
   * ANDs the query set, builds a ContentSearch suited to the running Confluence version, runs it,
   * and returns null when building or running fails.
   */
  private static SearchResults performPageSearch(Set<SearchQuery> querySet, SearchSort searchSort, int startOffset, int maxResults) {

    SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");

    SearchQuery searchQuery = BooleanQuery.composeAndQuery(querySet);

    SearchResults searchResults = null;
    ContentSearch search = null;

    SystemInformationService systemInformationService = (SystemInformationService) ContainerManager.getComponent("systemInformationService");
    String version = systemInformationService.getConfluenceInfo().getVersion();

    // Versions beginning with 8 use the four-argument constructor; any other version string, null
    // included, takes the reflective path with explicit permission filters.
    if (version != null && version.startsWith("8")) {
      try {
        search = executeSearchForConfluence8(searchQuery, searchSort, startOffset, maxResults);
      } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | InstantiationException e) {
        log.error(" ***** executeSearchForConfluence8 ::", e);
      }
    } else {
      try {
        search = executeSearchForConfluence7(searchQuery, searchSort, startOffset, maxResults);
      } catch (Exception e) {
    	  log.error(" ***** executeSearchForConfluence7 ::", e);
      }
    }
    // A null search means no constructor with the expected arity was found or reflection failed;
    // returning null lets callers fall back to empty results.
    if (search == null) {
      return searchResults;
    }

    try {
      searchResults = searchManager.search(search);
    } catch (InvalidSearchException e) {
      log.error("InvalidSearchException ::", e);
    }

    return searchResults;
  }

  /**
   * The filter classes are loaded by name through ContentSearch's class loader and called by
   * reflection, so no compile-time reference to them appears here.
   */
  @Deprecated
  private static ContentSearch executeSearchForConfluence7(SearchQuery searchQuery, SearchSort searchSort, int startOffset, int maxResults)
      throws ClassNotFoundException, NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException,
      InstantiationException {

    // The permission filter is built for every request, anonymous ones included, so the search
    // keeps to the spaces and pages the current user may view.
    ClassLoader cLoader = ContentSearch.class.getClassLoader();

    Class<?> searchFilterClass = cLoader.loadClass("com.atlassian.confluence.search.v2.SearchFilter");
    Class<?> spacePermissionsSearchFilterClass = cLoader.loadClass("com.atlassian.confluence.search.v2.searchfilter.SpacePermissionsSearchFilter");
    Class<?> contentPermissionsSearchFilterClass = cLoader.loadClass("com.atlassian.confluence.search.v2.searchfilter.ContentPermissionsSearchFilter");

    Method getInstanceSearchMethod = spacePermissionsSearchFilterClass.getMethod("getInstance");
    Method getInstanceContentMethod = contentPermissionsSearchFilterClass.getMethod("getInstance");
    // The and method takes a SearchFilter, so the space filter is combined with the content filter
    // into the single filter passed as the third constructor argument.
    Method andMethod = spacePermissionsSearchFilterClass.getMethod("and", searchFilterClass);

    Object spacePermissionObject = getInstanceSearchMethod.invoke(null);
    Object contentPermissionObject = getInstanceContentMethod.invoke(null);
    Object searchFilterObject = andMethod.invoke(spacePermissionObject, contentPermissionObject);

    Constructor<?>[] constructors = ContentSearch.class.getDeclaredConstructors();
    Constructor<?> constructorToUse = null;
    for (Constructor<?> constructor : constructors) {
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      // The first declared constructor with five parameters is taken, with arguments passed as
      // query, sort, filter, offset, limit; if none exists the search is skipped.
      if (parameterTypes.length == 5) {
        constructorToUse = constructor;
        break;
      }
    }
    if (constructorToUse == null) {
      return null;
    }

    // Cap rule: the limit is kept only with a non-negative offset and a positive limit, otherwise
    // it becomes 500, e.g. (0, 20) keeps 20, (0, -1) gives 500 and (-1, 20) gives 500.
    maxResults = startOffset >= 0 && maxResults > 0 ? maxResults : 500;
    return (ContentSearch) constructorToUse.newInstance(searchQuery, searchSort, searchFilterObject, startOffset, maxResults);
  }

  private static ContentSearch executeSearchForConfluence8(SearchQuery searchQuery, SearchSort searchSort, int startOffset, int maxResults)
      throws SecurityException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, InstantiationException {

    Constructor<?>[] constructors = ContentSearch.class.getDeclaredConstructors();
    Constructor<?> constructorToUse = null;
    for (Constructor<?> constructor : constructors) {
      Class<?>[] parameterTypes = constructor.getParameterTypes();
      // Here the four-parameter constructor is used, taking query, sort, offset and limit with no
      // filter argument.
      if (parameterTypes.length == 4) {
        constructorToUse = constructor;
        break;
      }
    }
    if (constructorToUse == null) {
      return null;
    }

    // Same cap rule as the reflective path, so both branches default to at most 500 hits per
    // batch.
    maxResults = startOffset >= 0 && maxResults > 0 ? maxResults : 500;

    return (ContentSearch) constructorToUse.newInstance(searchQuery, searchSort, startOffset, maxResults);
  }

  /**
   * Runs the first batch, then follows each next-page token until none is left, appending every
   * batch's pages; an expired token or invalid search stops the loop and returns what was gathered
   * so far.
   */
  private static List<Page> performAllPagesSearch(Set<SearchQuery> querySet, SearchSort searchSort, int startOffset, int maxResults) {

    SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");

    SearchResults searchResults = performPageSearch(querySet, searchSort, startOffset, maxResults);
    if (searchResults == null) {
      return new ArrayList<Page>();
    }

    // The unfiltered count only sets the initial capacity; the list grows as further batches
    // arrive.
    List<Page> allResults = new ArrayList<Page>(searchResults.getUnfilteredResultsCount());

    allResults.addAll(transformSearchResultsToPages(searchResults));
    // searchResults is replaced by each new batch, so the next token is always read from the
    // latest one.
    for (SearchWithToken nextPageSearch = searchResults.getNextPageSearch(); nextPageSearch != null; nextPageSearch = searchResults.getNextPageSearch()) {
      try {
        searchResults = searchManager.search(nextPageSearch);
      } catch (SearchTokenExpiredException e) {
        log.error("search token expired", e);
        break;
      } catch (InvalidSearchException e) {
        log.error("InvalidSearchException", e);
        break;
      }
      allResults.addAll(transformSearchResultsToPages(searchResults));
    }

    return allResults;
  }

  /**
   * Converts one batch to entities and casts each to Page, relying on the page-only content-type
   * query.
   */
  private static List<Page> transformSearchResultsToPages(SearchResults searchResults) {
    List<Page> pageList = new ArrayList<Page>();
    SearchManager searchManager = (SearchManager) ContainerManager.getComponent("searchManager");

    List<Searchable> entities = searchManager.convertToEntities(searchResults, SearchManager.EntityVersionPolicy.INDEXED_VERSION);
    for (Searchable entity : entities) {
      pageList.add((Page) entity);
    }

    return pageList;

  }

}
