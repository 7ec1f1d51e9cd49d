/* Part of the host stand-in (stubs/): a piece of work put on a queue of the host. */
package com.atlassian.core.task;

public interface Task {
    void execute() throws Exception;
}
