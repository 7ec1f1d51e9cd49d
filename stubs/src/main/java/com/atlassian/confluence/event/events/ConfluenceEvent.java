/* Part of the host stand-in (stubs/): an event the host publishes, with the object that published it. */
package com.atlassian.confluence.event.events;

import java.util.EventObject;

public abstract class ConfluenceEvent extends EventObject {
    protected ConfluenceEvent(Object source) {
        super(source);
    }
}
