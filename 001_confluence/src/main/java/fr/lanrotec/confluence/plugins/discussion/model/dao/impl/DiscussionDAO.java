/*
 * Stores and queries discussion rows, each tied to a Confluence page and a space key, through
 * ActiveObjects. The filtered list and count methods share one WHERE-clause builder that adds
 * date, creator, status, category and page-id conditions, so the clause text and the parameter
 * array must stay in the same order. Status values, category ids and page ids are written into the
 * SQL text, while the space key, dates and creator are bound as parameters. The paged listing also
 * drops discussions whose page can no longer be found through the PageManager.
 */
package fr.lanrotec.confluence.plugins.discussion.model.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.spring.container.ContainerManager;
import com.google.common.base.Preconditions;

import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiscussionDAO extends GenericDAO<Discussion>{
	
	private static final Logger log = LoggerFactory.getLogger(DiscussionDAO.class);

    public DiscussionDAO() {}

    public DiscussionDAO(ActiveObjects activeObjects)
    {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    /**
     * New discussions always start with zero likes and views, status NEW and not archived; the
     * category entity is stored as the CATEGORY_ID reference and may be null for an uncategorized
     * discussion.
     */
    public Discussion createDiscussion(Long pageId, String creatorName, DiscussionType type, String spaceKey, Date creationDate, DiscussionCategory category)
    {
        Discussion discussion = this.activeObjects.create(Discussion.class,
                new DBParam("PAGE_ID", pageId),
                new DBParam("SPACE_KEY", spaceKey),
                new DBParam("CREATOR", creatorName),
                new DBParam("CREATION_DATE", creationDate),
                new DBParam("TYPE", type),
                new DBParam("LIKES", 0),
                new DBParam("VIEWS", 0),
                new DBParam("STATUS", DiscussionStatus.NEW),
                new DBParam("ARCHIVED", false),
                new DBParam("CATEGORY_ID", category )
        );
        discussion.save();

        return discussion;
    }

    /**
     * A page id is expected to map to at most one discussion; with several rows, the first one
     * returned wins.
     */
    public Discussion getDiscussionForPageId(Long pageId)
    {
        Discussion[] entries = this.activeObjects.find(Discussion.class, "PAGE_ID = ?",
                pageId);
        if(entries.length > 0){
            return entries[0];
        }
        return null;
    }

    public Date getLastCreatedDiscussionBySpaceKey(String spaceKey)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        // Sorting newest first makes the first row the most recent discussion, and its date is
        // returned; an empty space yields null.
        Query query = Query.select().where("SPACE_KEY = ?", spaceKey).order("CREATION_DATE DESC");
        Discussion[] discussions= this.activeObjects.find(Discussion.class,query);
        if(discussions.length == 0){
            return null;
        }else{
            return discussions[0].getCreationDate();
        }
    }

	/**
	 * Return true if there is a discussion in the space with the given category
	 * 
	 * @param spaceKey
	 * @param discussionCategory
	 */
	public boolean isExistingDiscussionWithCategory(String spaceKey, DiscussionCategory discussionCategory) {
		if (spaceKey == null || spaceKey.trim().isEmpty()) {
			return false;
		}
		// The category must be non-null because its ID is read directly.
		Discussion[] entries = this.activeObjects.find(Discussion.class,
				"SPACE_KEY = ? " + " AND " + "CATEGORY_ID = ?", spaceKey,
				discussionCategory.getID());
		return entries.length != 0;
	}
    
    /**
     * Returns one page of discussions, newest first, matching every non-null filter; returns null
     * for a blank space key and an empty list when nothing matches.
     */
    public List<Discussion> getDiscussionFiltredByDateAndCreatorAndPagesIds(String spaceKey,Date fromDate, Date toDate, String creatorName, DiscussionStatus[] statuses, Integer[] Categories, Long pageIds[],
                                                                            int offset, int pageSize)
    {
        // The page manager is fetched from the Spring container on each call, before the space key
        // check.
        PageManager pageManager = (PageManager) ContainerManager.getComponent("pageManager");
		if(spaceKey == null || spaceKey.trim().isEmpty()){
			return null;
		}
        String query= getQueryForDateCreatorStatusCategoryAndPageIds(spaceKey, fromDate, toDate, creatorName, statuses,
                Categories,pageIds);

        Discussion[] entries;
		// Bound parameters must follow the placeholder order the builder emits: space key, then
		// both dates when both are given, then the creator when one is given.
		if(fromDate != null && toDate != null)
        {
            entries = this.activeObjects.find(Discussion.class,
                    Query.select().where(query, appendCreatorParameter(new Object[]{spaceKey, fromDate, toDate}, creatorName))
                    .order("CREATION_DATE DESC")
                    .offset(offset).limit(pageSize)
            );
        }
        else
        {
            entries = this.activeObjects.find(Discussion.class,
                    Query.select().where(query, appendCreatorParameter(new Object[]{spaceKey}, creatorName))
                    .order("CREATION_DATE DESC")
                    .offset(offset).limit(pageSize)
            );
        }

		if(entries.length == 0){
            return new ArrayList<Discussion>();
        } else {
            // Discussions with no page id or whose page no longer exists are dropped.
            return Arrays.asList(entries).stream().filter(d -> d.getPageId() != null && pageManager.getPage(d.getPageId()) != null).collect(Collectors.toList());
        }
    }

    public Integer countDiscussionBySpaceKey(String spaceKey)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        else
            return this.getCountForSpaceKey(spaceKey, Discussion.class);
    }
    
    
    /**
     * Passes only the space key as a parameter because the other filters are null and add no
     * placeholders; page ids are written into the clause text.
     */
    public List<Discussion> getAllDiscussionsFiltredByPagesIds(String spaceKey, Long pageIds[])
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        String query= getQueryForDateCreatorStatusCategoryAndPageIds(spaceKey, null, null, null, null,
        		null, pageIds);
       Discussion[] entries = this.activeObjects
               .find(Discussion.class,
                        Query.select().where(query,  spaceKey));
               
        if(entries.length == 0){
            return new ArrayList<Discussion>();
        }else{
            // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
            return Arrays.asList(entries);
        }
    }

    /**
     * Counts with the same filters as the paged listing, but without dropping discussions whose
     * page is missing, so the total can exceed what the listing pages show.
     */
    public int getDiscussionCountFiltredByDateAndCreatorAndPagesIds(String spaceKey, Date fromDate, Date toDate, String creatorName, DiscussionStatus[] statuses,
                                                                    Integer[] Categories, Long pageIds[])
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return 0;
        }
        String query= getQueryForDateCreatorStatusCategoryAndPageIds(spaceKey,fromDate, toDate, creatorName, statuses,
                Categories, pageIds);
        int entriesNumber = 0;
        if(fromDate != null && toDate != null)
        {
            entriesNumber = this.activeObjects.count(Discussion.class,
                    Query.select().where(query, appendCreatorParameter(new Object[]{spaceKey, fromDate, toDate}, creatorName))
            );
        }
        else
        {
            entriesNumber = this.activeObjects.count(Discussion.class,
                    Query.select().where(query, appendCreatorParameter(new Object[]{spaceKey}, creatorName))
            );

        }

        return entriesNumber;

    }

	/**
	 * Returns every discussion in the space with no category set, null for a blank space key.
	 */
	public List<Discussion> getUncatgorizedDiscussion(String spaceKey){
		if(spaceKey == null || spaceKey.trim().isEmpty()){
			return null;
		}

		StringBuffer query = new StringBuffer("SPACE_KEY = ? " + " AND " + "CATEGORY_ID is null ");
		Discussion[] entries = this.activeObjects
				.find(Discussion.class,
						Query.select().where(query.toString(), spaceKey));

		if(entries.length == 0){
			return new ArrayList<Discussion>();
		}else{
			return Arrays.asList(entries);
		}
	}

    /**
     * Counts one category's discussions in the space, narrowed to the given page ids when the
     * array is non-null.
     */
    public int getDiscussionCountPerCategory(String spaceKey, DiscussionCategory discussionCategory, Long pageIds[])
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
			return 0;
		}
		StringBuffer query = new StringBuffer("SPACE_KEY = ? " + " AND " + "CATEGORY_ID = ? ");
		appendPageIdsToQuery(query, pageIds);
		return this.activeObjects
				.count(Discussion.class,
						Query.select().where(query.toString(), spaceKey,discussionCategory.getID()));
    }


    /**
     * Builds the shared WHERE clause; it always starts with the space key placeholder, and each
     * later condition begins with AND.
     */
    private String getQueryForDateCreatorStatusCategoryAndPageIds(String spaceKey, Date fromDate, Date toDate,
                                                                  String creatorName, DiscussionStatus[] status, Integer[] categories, Long pageIds[])
    {
        StringBuffer query = new StringBuffer("SPACE_KEY = ? ");
        // A date range is only applied when both bounds are given; with one bound missing, no date
        // filter is added.
        if(fromDate != null && toDate != null)
        {
            query.append("AND CREATION_DATE >= ? AND CREATION_DATE <= ? ");
        }
        if(creatorName != null && !creatorName.isEmpty())
        {
            // bound as a parameter, see appendCreatorParameter
            query.append("AND CREATOR = ? ");
        }
        // Statuses are written as quoted literals from each enum's text, for example {NEW} gives
        // "AND ( STATUS = 'NEW' ) ".
        if(status!=null && status.length>0)
        {
            query.append("AND ( STATUS = '");
            query.append(status[0]);
            query.append("' ");
            for (int parcours = 1; parcours < status.length; parcours++)
            {
                query.append("OR STATUS = '");
                query.append(status[parcours]);
                query.append("' ");
            }
            query.append(") ");
        }
        
        // Category ids are written as bare numbers joined by OR, for example [3, 5] gives "AND (
        // CATEGORY_ID = 3 OR CATEGORY_ID = 5 ) ".
        if(categories!=null && categories.length>0)
        {
            query.append("AND ( CATEGORY_ID = ");
            query.append(categories[0]);
            query.append(" ");
            for (int parcours = 1; parcours < categories.length; parcours++)
            {
                query.append("OR CATEGORY_ID = ");
                query.append(categories[parcours]);
                query.append(" ");
            }
            query.append(") ");
        }
        log.debug("query string {}", query);
        // Page ids are appended after the debug log, so the logged string does not show the
        // page-id condition.
        appendPageIdsToQuery(query, pageIds);
        return query.toString();
    }

    /**
     * Adds the creator as the last bound value only when the builder added a CREATOR placeholder,
     * keeping the two in step; for example {spaceKey} with creator "bob" becomes {spaceKey,
     * "bob"}.
     */
    private Object[] appendCreatorParameter(Object[] params, String creatorName)
    {
        if(creatorName == null || creatorName.isEmpty())
        {
            return params;
        }
        Object[] result = Arrays.copyOf(params, params.length + 1);
        result[params.length] = creatorName;
        return result;
    }

	/**
	 * A null array adds no condition; an empty array adds a condition that is always false; for
	 * example [10, 11] appends "AND PAGE_ID IN (10,11) ".
	 */
	private void appendPageIdsToQuery(StringBuffer query, Long[] pageIds) {
		if(pageIds != null)
        {
            if(pageIds.length>0)
            {
                query.append("AND PAGE_ID IN (");
                for(int index=0; index<pageIds.length;index++)
                {
                    // The last id is written without a trailing comma so the IN list stays
                    // well-formed.
                    if(index==pageIds.length-1)
                    {
                        query.append(pageIds[index]);
                    }
                    else
                    {
                        query.append(pageIds[index]+",");
                    }
                }
                query.append(") ");
            }
            else
            {
                // empty id list: match nothing
                query.append("AND '1' = '0' ");
            }
        }
	} 

	/**
     *
     * @param categories category ids to filter on; "-1" also retrieves the uncategorized discussions
     * @param spaceKey space used for the uncategorized discussions
     * @return list of discussions filtered by category
     */
    public List<Discussion> getAllDiscussionsFiltredByCategory(String[] categories, String spaceKey)
    {
        List<Discussion> results = new ArrayList<Discussion>();
        boolean uncategorized = false;
        // Build the placeholder list (?,?) and check if there is an "uncategorized" filter
        String placeholder="";
        // At least one category is needed: with none, the trailing-comma trim below is called with
        // an end index of -1 and throws.
        Object[] categoriesIds=new Object[categories.length];
        for(int i =0;i<categories.length;i++) {
            placeholder+="?,";
            // Each entry must be a decimal integer string; otherwise Integer.valueOf throws
            // NumberFormatException.
            categoriesIds[i] = Integer.valueOf(categories[i]);
            // "-1" stays in the IN list and also switches on the space's uncategorized lookup.
            if(categories[i].equals("-1")) {
               uncategorized=true;
            }
            log.debug("ArrayValue: {} ",categoriesIds[i]);
        }
        placeholder = placeholder.substring(0, placeholder.length() - 1);
        // The IN query is not limited by space key; only the uncategorized part uses spaceKey.
        Discussion[] entries = this.activeObjects.find(Discussion.class,
                Query.select().where( "CATEGORY_ID IN ("+ placeholder+")",categoriesIds)
               );
        // Uncategorized discussions are added first, so they come before the categorized ones in
        // the result.
        if(uncategorized) {
            List<Discussion> uncategorizedList = getUncatgorizedDiscussion(spaceKey);
            results.addAll(uncategorizedList);
        }
        results.addAll(Arrays.asList(entries));

        return results;
    }

}
