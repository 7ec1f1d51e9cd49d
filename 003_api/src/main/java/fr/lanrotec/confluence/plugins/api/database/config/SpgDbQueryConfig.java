package fr.lanrotec.confluence.plugins.api.database.config;

import java.io.Serializable;
import java.util.List;

/**
 * 
 * abstract class to be implemented by each 
 * application which will create new Query used global db
 */
public abstract class SpgDbQueryConfig implements Serializable
{
    /**
     * Subclasses are serialized with this object, so their fields must be serializable too.
     */
    private static final long serialVersionUID = 1L;

    /**
     * the name of the query
     */
    private String name;
    
    /**
     * the list of columns contain in the result query 
     */
    private List<ItemConfig> columns;
    
    /**
     * the list of parameter needed by the query
     */
    private List<ItemConfig> parameters;
    
    /**
     * the query
     */
    private String query;

    /**
     * default constructor
     */
    public SpgDbQueryConfig()
    {
        // Do nothing
    }

    /**
     * constructor
     * 
     * @param name the name
     * @param columns the columns
     * @param parameters the parameters
     * @param query the query
     */
    public SpgDbQueryConfig(final String name, final List<ItemConfig> columns,
            final List<ItemConfig> parameters, final String query)
    {
        // The lists are stored as given, not copied. Later changes the caller makes to them show
        // through this object.
        this.name = name;
        this.columns = columns;
        this.parameters = parameters;
        this.query = query;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * @return the columns
     */
    public List<ItemConfig> getColumns()
    {
        return columns;
    }

    /**
     * @param columns the columns to set
     */
    public void setColumns(final List<ItemConfig> columns)
    {
        this.columns = columns;
    }

    /**
     * @return the parameters
     */
    public List<ItemConfig> getParameters()
    {
        return parameters;
    }

    /**
     * @param parameters the parameters to set
     */
    public void setParameters(final List<ItemConfig> parameters)
    {
        this.parameters = parameters;
    }

    /**
     * @return the query
     */
    public String getQuery()
    {
        return query;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(final String query)
    {
        this.query = query;
    }
    
    /**
     * 
     * @param <T> the query config type
     * @param clazz the class instance
     * @return the instance of given class, or null if it cannot be instantiated
     */
    public static <T extends SpgDbQueryConfig> T makeNew(Class<T> clazz) {
        T newQueryConfig;
        try {
            // The no-argument constructor above is what this call needs. A subclass without an
            // accessible no-argument constructor makes this return null. An exception thrown
            // inside the constructor itself is not caught here and reaches the caller.
            newQueryConfig = clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            newQueryConfig = null;
        }
        return newQueryConfig;
    }

}
