/* Part of the host stand-in (stubs/): a mail of the host; sending it puts it in the host's outbox. */
package com.atlassian.confluence.mail.template;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.queue.MailQueueItem;
import standin.Host;

public class ConfluenceMailQueueItem implements MailQueueItem {
    private final String to;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String to, String subject, String body, String mimeType) {
        this.to = to;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    @Override
    public void execute() {
        Host.current().service(MultiQueueTaskManager.class).sent(this);
    }

    @Override
    public String toString() {
        return "mail to=" + to + " subject=\"" + subject + "\" (" + mimeType + ", " + body.length() + " chars)";
    }
}
