/* Part of the host stand-in (stubs/): a mail waiting to be sent. */
package com.atlassian.mail.queue;

import com.atlassian.core.task.Task;

public interface MailQueueItem extends Task {
}
