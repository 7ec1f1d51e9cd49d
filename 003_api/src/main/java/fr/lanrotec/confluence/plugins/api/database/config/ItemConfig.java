package fr.lanrotec.confluence.plugins.api.database.config;

import java.io.Serializable;

/**
 * The name and type of one column or parameter of a query, as read from
 * {@code <column name=".." type=".."/>} or {@code <parameter name=".." type=".."/>}.
 */
public class ItemConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * the name of the column or parameter
     */
    private final String name;

    /**
     * its type, as written in the config file (for example "String" or "Long")
     */
    private final String type;

    /**
     * constructor
     * 
     * @param name the name
     * @param type the type
     */
    public ItemConfig(final String name, final String type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return type;
    }
}
