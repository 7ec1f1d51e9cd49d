/* Part of the host stand-in (stubs/): a space, loaded from its SPACES row. */
package com.atlassian.confluence.spaces;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.ConfluenceUser;
import standin.Host;

public class Space {
    private long id;
    private String key;
    private String name;
    private ConfluenceUser creator;

    public Space() {
    }

    public Space(long id, String key, String name, ConfluenceUser creator) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.creator = creator;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDisplayTitle() {
        return getName();
    }

    public ConfluenceUser getCreator() {
        return creator;
    }

    /** The first page at the top of the space's tree, or null. */
    public Page getHomePage() {
        // Confluence keeps a chosen home page for each space; here it is looked up through
        // PageManager on every call.
        return Host.current().service(PageManager.class).getHomePage(this);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Space && getKey() != null && getKey().equals(((Space) other).getKey());
    }

    @Override
    public int hashCode() {
        return getKey() == null ? 0 : getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
