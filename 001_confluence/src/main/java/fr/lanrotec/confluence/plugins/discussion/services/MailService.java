/*
 * Declares one operation that sends the email described by a MailQueueItem.
 */
package fr.lanrotec.confluence.plugins.discussion.services;

import com.atlassian.mail.queue.MailQueueItem;

public interface MailService {
	public void sendEmail(MailQueueItem mailQueueItem);
}
