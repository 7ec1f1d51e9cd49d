/*
 * Shared ActiveObjects access for the DAOs: space-scoped find, count and bulk delete, lookup by
 * id, and save and remove with a cache flush. Subclasses pass their entity class on each call, and
 * a blank space key short-circuits before any query.
 */
package fr.lanrotec.confluence.plugins.discussion.model.dao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.util.Arrays;
import java.util.List;

import net.java.ao.Entity;
import net.java.ao.RawEntity;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class GenericDAO <T extends Entity>
{
    /**
     * Filled by Spring injection, or set directly by subclass constructors that take an
     * ActiveObjects instance.
     */
    @Autowired
    protected ActiveObjects activeObjects;

    public static final String SPACE_KEY = "SPACE_KEY";

    /**
     * Returns null for a blank space key, while the count and delete methods return 0 in that
     * case.
     */
    public List<T> getAllForSpaceKey(String spaceKey, Class<T> object)
    {
        if(spaceKey == null || spaceKey.trim().isEmpty()){
            return null;
        }
        // The result is a fixed-size list backed by the returned array.
        return Arrays.asList(this.activeObjects.find(object, SPACE_KEY + " = ?", spaceKey));
    }
    
    public Integer getCountForSpaceKey(String spaceKey, Class<T> classObject)
    {
    	if(spaceKey == null || spaceKey.trim().isEmpty()){
            return 0;
        }
    	return this.activeObjects.count(classObject, SPACE_KEY + " = ?", spaceKey);
    	
    }
    
    public T getObject(Class<T> classObject, Integer id)
    {
    	return this.activeObjects.get(classObject, id);
    }
    
    public List<T> getAll(Class<T> object)
    {
        return Arrays.asList(this.activeObjects.find(object));
    }

    /**
     * flushAll runs after save so cached entity values do not hide the write from later reads.
     */
    public void save(T object)
    {
        object.save();
        this.activeObjects.flushAll();
    }

    public void remove(T object) {
        // The entity is wrapped in an array because delete takes a varargs of RawEntity.
        this.activeObjects.delete(new RawEntity[]{object});
        this.activeObjects.flushAll();
    }

	public int removeAllForSpace(String spaceKey, Class<T> classObject)
	{
		if(spaceKey == null || spaceKey.trim().isEmpty()){
            return 0;
        }
        // Deletes with one SQL statement rather than entity by entity, and returns the number of
        // rows removed.
        int nbDeletion = this.activeObjects.deleteWithSQL(classObject,SPACE_KEY + " = ?", spaceKey);
        // Flushing the caches keeps entities loaded earlier from still showing the deleted rows.
        this.activeObjects.flushAll();
		return nbDeletion;
	}

}
