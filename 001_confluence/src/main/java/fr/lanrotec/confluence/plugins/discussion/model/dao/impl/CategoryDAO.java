/*
 * Reads and writes discussion category rows through ActiveObjects, with each category scoped to a
 * space key. Lookups by id, name, label or index page build parameterised WHERE clauses and return
 * the first match or null. The name-availability check compares names without regard to case and
 * adjusts the column quoting when the database is PostgreSQL.
 */
package fr.lanrotec.confluence.plugins.discussion.model.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import fr.lanrotec.confluence.plugins.api.util.SPGDbUtils;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

@Component
public class CategoryDAO extends GenericDAO<DiscussionCategory>{

    public CategoryDAO() {}

    public CategoryDAO(ActiveObjects activeObjects)
    {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    public DiscussionCategory createCategory(String spaceKey, String name, String color, String managers, String label, String notification)
    {
        // The column names must match the DiscussionCategory entity's mapped columns;
        // INDEX_PAGE_ID is not set here, so a new category has no index page until it is updated.
        return this.activeObjects.create(DiscussionCategory.class,
                new DBParam("SPACE_KEY", spaceKey),
                new DBParam("NAME", name),
                new DBParam("LABEL", label),
                new DBParam("COLOR", color),
                new DBParam("MANAGERS",managers),
                new DBParam("NOTIFICATION",notification));
    }

    public DiscussionCategory getCategoryForId(int categoryId, String spaceKey)
    {
        // A null or blank space key returns null without a query, so callers cannot fetch a
        // category across spaces by id alone.
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        DiscussionCategory[] entries = this.activeObjects.find(DiscussionCategory.class,"ID = ?" + " AND " + "SPACE_KEY = ?",
                categoryId, spaceKey);
        // More than one match can only come from duplicate rows, and then the first row the
        // database returns is the one used.
        if(entries.length > 0){
            return entries[0];
        }
        return null;
    }

    public DiscussionCategory getCategoryForNameAndSpaceKey(String categoryName, String spaceKey)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }

        DiscussionCategory[] entries = this.activeObjects.find(DiscussionCategory.class,"NAME = ?" + " AND " + "SPACE_KEY = ?",
                categoryName, spaceKey);
        if(entries.length > 0){
            return entries[0];
        }
        return null;
    }

    /**
     * Unlike the other lookups, this one does not filter by space, so any category pointing at
     * that page is returned.
     */
    public DiscussionCategory getCategoryForIndexPageId(Long indexPageId)
	{
		DiscussionCategory[] entries = this.activeObjects.find(DiscussionCategory.class,"INDEX_PAGE_ID = ?",
				indexPageId);
		if(entries.length > 0){
			return entries[0];
		}
		return null;
	}

    public DiscussionCategory getCategoryForLabelAndSpaceKey(String label, String spaceKey)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }

        DiscussionCategory[] entries = this.activeObjects.find(DiscussionCategory.class, "LABEL = ?" + " AND " + "SPACE_KEY = ?",
                label, spaceKey);
        if(entries.length > 0){
            return entries[0];
        }
        return null;
    }

    /**
     * Returns null rather than 0 for a blank space key, so callers must check for null before
     * unboxing.
     */
    public Integer countCategoriesWithLabelAndSpaceKey(String label, String spaceKey)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        return this.activeObjects.count(DiscussionCategory.class, "LABEL = ?" + " AND " + "SPACE_KEY = ?",
                label, spaceKey);
    }

    /**
     * Returns true only when no category in the space has the same name regardless of case, for
     * example "News" clashes with an existing "news".
     */
    public Boolean isCategoryNameAvailable(String name, String spaceKey)
    {
        String query = "";
        // PostgreSQL folds unquoted identifiers to lower case, so the column is quoted to keep the
        // upper-case NAME column name.
        if (SPGDbUtils.isPostgreSQLDatabase())
        {
            query = "LOWER(\"NAME\") = LOWER(?)" + " AND " + "SPACE_KEY = ?";
        }
        else
        {
            query = "LOWER(NAME) = LOWER(?)" + " AND " + "SPACE_KEY = ?";
        }
        // A blank space key reports the name as unavailable, so no category can be created without
        // a space.
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return false;
        }
        Integer count = this.activeObjects.count(DiscussionCategory.class, query,name , spaceKey );
        if(count > 0)
        {
            return false;
        }else{
            return true;
        }
    }
}
