/* Part of the host stand-in (stubs/): the settings of one space (by key), or of the whole host (no key). */
package com.atlassian.confluence.setup.bandana;

import com.atlassian.bandana.BandanaContext;

public class ConfluenceBandanaContext implements BandanaContext {
    public static final String GLOBAL = "_GLOBAL";
    private final String key;

    public ConfluenceBandanaContext() {
        this(null);
    }

    public ConfluenceBandanaContext(String spaceKey) {
        this.key = spaceKey == null ? GLOBAL : spaceKey;
    }

    @Override
    public String getContextKey() {
        return key;
    }
}
