/* Part of the host stand-in (stubs/): the host's task queues. A task added to the mail queue is run at once; the mails it
 * sends are kept in the outbox (the runner's `outbox`). */
package com.atlassian.core.task;

import java.util.ArrayList;
import java.util.List;

public class MultiQueueTaskManager {
    private final List<Object> outbox = new ArrayList<>();

    public void addTask(String queueName, Task task) {
        try {
            task.execute();
        } catch (Exception e) {
            throw new IllegalStateException("task on queue " + queueName + " failed", e);
        }
    }

    /** A mail was sent. */
    public void sent(Object mail) {
        outbox.add(mail);
    }

    /** The mails sent, oldest first. */
    public List<Object> getOutbox() {
        return outbox;
    }
}
