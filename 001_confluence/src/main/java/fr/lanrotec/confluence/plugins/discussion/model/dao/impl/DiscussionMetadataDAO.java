/*
 * Stores free-form key/value metadata rows, each scoped by a context name and a context id,
 * through ActiveObjects. One method creates and saves a row, and another finds the row for a given
 * context, context id and key.
 */
package fr.lanrotec.confluence.plugins.discussion.model.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionMetadata;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DiscussionMetadataDAO extends GenericDAO<DiscussionMetadata>{
	
	private static final Logger log = LoggerFactory.getLogger(DiscussionMetadataDAO.class);

    public DiscussionMetadataDAO() {}

    public DiscussionMetadataDAO(ActiveObjects activeObjects)
    {
        this.activeObjects = Preconditions.checkNotNull(activeObjects);
    }

    /**
     * Saves right after creation; nothing here stops a second row with the same context, id and
     * key.
     */
    public DiscussionMetadata createDiscussionMetadata(String context, String contextId, String key, String value)
    {
        DiscussionMetadata discussionMeta = this.activeObjects.create(DiscussionMetadata.class,
        		  new DBParam("CONTEXT", context),
                  new DBParam("CONTEXT_ID", contextId),
                  new DBParam("KEY", key),
                  new DBParam("VALUE", value)
        );
        discussionMeta.save();
        
        return discussionMeta;
    }
    
    /**
     * All three values must match; with duplicate rows, the first returned is used, and null means
     * none exists.
     */
    public DiscussionMetadata getDiscussionMeta(String context, String contextId, String key){
    	DiscussionMetadata[] entries = this.activeObjects.find(DiscussionMetadata.class,
    			 "CONTEXT = ? AND " +
    			 "CONTEXT_ID = ? AND " +
    			 "KEY = ?", context, contextId, key);
        if(entries.length > 0){
            return entries[0];
        }
        return null;
    }
    
}
