package fr.lanrotec.confluence.plugins.discussion.services;

import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.queue.MailQueueItem;

/**
 * Hands each mail to the host's "mail" task queue, which sends it.
 */
public class MailServiceImpl implements MailService {

    private final MultiQueueTaskManager taskManager;

    public MailServiceImpl(MultiQueueTaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void sendEmail(MailQueueItem mailQueueItem) {
        taskManager.addTask("mail", mailQueueItem);
    }
}
