/* Part of the host stand-in (stubs/): where a setting is kept (a space, or the whole host). */
package com.atlassian.bandana;

public interface BandanaContext {
    /** The BANDANACONTEXT value: a space key, or _GLOBAL. */
    String getContextKey();
}
