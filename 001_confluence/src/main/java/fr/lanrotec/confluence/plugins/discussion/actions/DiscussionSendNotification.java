/*
 * Sends category notifications to a list of users, each getting an in-app workbox entry through
 * LocalNotificationService and an HTML e-mail queued through MailServiceImpl. sendNotification
 * loops over user names and, depending on a "true"/"false" type string, takes the question or the
 * discussion wording; the two private helpers build and submit the workbox entry and block until
 * it is stored. Localized texts come from a static I18nResolver that only the constructor sets, so
 * an instance must exist before the static methods run. The current recipient's profile picture is
 * kept in a static field shared by all calls.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import com.atlassian.confluence.mail.template.ConfluenceMailQueueItem;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.atlassian.core.task.MultiQueueTaskManager;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.user.User;

import fr.lanrotec.confluence.plugins.discussion.services.MailService;
import fr.lanrotec.confluence.plugins.discussion.services.MailServiceImpl;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionSendNotification {

    private static final Logger log = LoggerFactory.getLogger(DiscussionSendNotification.class);

    /**
     * Overwritten for each recipient in sendNotification and read while building that recipient's
     * mail; being static, it is shared by every call.
     */
    private static ProfilePictureInfo userProfile;
    private static PageManager pageManager;
    /**
     * Static and filled only by the constructor; until an instance has been created, every
     * i18n.getText call throws NullPointerException.
     */
    @ComponentImport
    private static transient I18nResolver i18n;

    /**
     * The constructor's only work is to publish its two arguments into the static fields used by
     * the static methods.
     */
    public DiscussionSendNotification(PageManager pageManager, I18nResolver i18n) {

        DiscussionSendNotification.pageManager = pageManager;
        DiscussionSendNotification.i18n = i18n;
    }

    /**
     * sending of mywork and mail notifications
     */
    public static final void sendNotification(String[] listUsers, String questionType, User currentUser,
            String questionContent, String questionID, String questionTitle, String spaceKey, String baseUrl,
            String PLUGIN_KEY, UserAccessor userAccessor, MultiQueueTaskManager taskManager,
            LocalNotificationService notificationService, String category) {
        // Each name is handled on its own: a failure for one name is logged by the catch blocks
        // and the loop goes on with the next.
        for (String name : listUsers) {
            try {
                User nameUser = userAccessor.getUserByName(name);
                // This picture belongs to the recipient, not the sender, and it is the image shown
                // at the left of the mail.
                userProfile = userAccessor.getUserProfilePicture(nameUser);
                String html = null;
                MailQueueItem mailQueueItem = null;
                // Only the exact string "true" selects the question wording; anything else,
                // including "false", gets the discussion wording.
                if (questionType.equals("true")) {
                    // The workbox entry is sent before the mail, so an exception from it skips the
                    // mail for this recipient.
                    sendNotificationQuestion(name, currentUser.getFullName() + " " + i18n.getText("question.notification.page1.title"), questionContent,
                            currentUser, questionTitle, spaceKey, baseUrl, userAccessor, notificationService, PLUGIN_KEY);
                    // Builds the mail body as nested tables with inline styles; the sender's name
                    // links to /display/~ followed by the login name.
                    html = "<table width='100%' cellspacing='0' cellpadding='0' border='0' "
                            + "style='background-color:#f0f0f0;border:solid 1px #f0f0f0'><tbody><tr><td align='center' style='padding:20px'>";
                    html += "<table cellspacing='0' cellpadding='0'><tbody><tr>"
                            + "<td style='background-color:#fff;border:1px solid #bbb;border-radius:3px;padding:20px;padding-right:80px'>";
                    html += "<table width='600px' cellspacing='0' cellpadding='0'><tbody style='text-align:left'><tr>"
                            + "<td rowspan='4' style='vertical-align:top;padding-right:10px'><img style='border-radius:3px' src='"
                            + baseUrl+ userProfile.getDownloadPath()
                            + "'></td>";
                    html += "<td style='width:99%'><span style='color:#626262'>"
                            + "<a target='_blank' href='" + baseUrl + "/display/~" + currentUser.getName()
                            + "' style='text-decoration:none;color:#3c78b5'>" + currentUser.getFullName() + "</a>"
                            + " has just shared a question with you under category : "+category+"</span></td></tr>";
                    // The title links by page id to /pages/viewpage.action, unlike the workbox
                    // entry, which links by space key and title.
                    html += "<tr><td style='padding-top:10px;font-size:16px;font-weight:bold'>"
                            + "<img style='margin-right:5px;vertical-align:text-top' src='" + baseUrl
                            + "/download/resources/fr.lanrotec.confluence.plugins.discussion:web-discussion/sp-16-questionAsdiscuss.png" +"'>"
                            + "<a target='_blank' href='" + baseUrl + "/pages/viewpage.action?pageId="
                            + questionID + "' style='text-decoration:none;color:#3c78b5'>" + questionTitle
                            + "</a></td></tr>";
                    html += "<tr><td style='padding-top:25px;padding-bottom:15px'>"
                            + "<div style='background-color:#edf5ff;padding:10px;border:1px solid #dddddd'>"
                            + questionContent + "</div></td></tr>";
                    // In this branch the footer text is fixed English, while the discussion branch
                    // takes it from i18n.
                    html += "</tbody></table></td></tr><tr>"
                            + "<td style='font-size:11px;color:#666;text-align:center;padding-top:5px'>"
                            + "Sent by <a target='_blank' style='text-decoration:none;color:#666' "
                            + "href='http://www.atlassian.com/software/confluence'>Atlassian Confluence</a>, "
                            + "the Enterprise Wiki</td></tr></tbody></table></td></tr></tbody></table>";

                    // A new MailServiceImpl is created for each recipient around the shared task
                    // manager.
                    MailService mailService = new MailServiceImpl(taskManager);
                    // The mail needs a known recipient; an unknown name still gets the workbox
                    // call above but no e-mail.
                    if (nameUser != null) {
                        mailQueueItem = new ConfluenceMailQueueItem(nameUser.getEmail(), currentUser.getFullName() + " " + i18n.getText("question.mail.title"), html,
                                "text/html");
                        mailService.sendEmail(mailQueueItem);
                    }
                } else {
                    sendNotificationDiscussion(name, currentUser.getFullName() + " " + i18n.getText("discussion.notification.page1.title"), questionContent,
                            currentUser, questionTitle, spaceKey, baseUrl, userAccessor, notificationService, PLUGIN_KEY);
                    html = "<table width='100%' cellspacing='0' cellpadding='0' border='0' "
                            + "style='background-color:#f0f0f0;border:solid 1px #f0f0f0'><tbody><tr><td align='center' style='padding:20px'>";
                    html += "<table cellspacing='0' cellpadding='0'><tbody><tr><td style='background-color:#fff;border:1px solid #bbb;"
                            + "border-radius:3px;padding:20px;padding-right:80px'>";
                    html += "<table width='600px' cellspacing='0' cellpadding='0'><tbody style='text-align:left'><tr>"
                            + "<td rowspan='4' style='vertical-align:top;padding-right:10px'><img style='border-radius:3px' src='"
                            + baseUrl + userProfile.getDownloadPath()
                            +"'></td>";
                    // The sentence after the sender's name comes from the
                    // "discussion.notification.mail.subject" key, followed by the category name.
                    html += "<td style='width:99%'><span style='color:#626262'>"
                            + "<a target='_blank' href='" + baseUrl + "/display/~" + currentUser.getName()
                            + "' style='text-decoration:none;color:#3c78b5'>" + currentUser.getFullName() + "</a>"
                            + " "+i18n.getText("discussion.notification.mail.subject")+" : "+category+"</span></td></tr>";
                    html += "<tr><td style='padding-top:10px;font-size:16px;font-weight:bold'>"
                            + "<img style='margin-right:5px;vertical-align:text-top' src='" + baseUrl
                            + "/download/resources/fr.lanrotec.confluence.plugins.discussion:resources/sp-16-discussion.png" +"'>"
                            + "<a target='_blank' href='" + baseUrl + "/pages/viewpage.action?pageId="
                            + questionID + "' style='text-decoration:none;color:#3c78b5'>" + questionTitle
                            + "</a></td></tr>";
                    html += "<tr><td style='padding-top:25px;padding-bottom:15px'>"
                            + "<div style='background-color:#edf5ff;padding:10px;border:1px solid #dddddd'>"
                            + questionContent + "</div></td></tr>";
                    html += "</tbody></table></td></tr><tr>"
                            + "<td style='font-size:11px;color:#666;text-align:center;padding-top:5px'>"
                            + i18n.getText("discussion.notification.mail.sentby")
                            + "<a target='_blank' style='text-decoration:none;color:#666' "
                            + "href='https://marketplace.atlassian.com/plugins/fr.lanrotec.confluence.plugins.discussion/server/overview'>Discussion add-on</a>, Acme Software</td></tr></tbody></table></td></tr></tbody></table>";
                    MailService mailService = new MailServiceImpl(taskManager);
                    // In this branch the sender must also be non-null before the mail is queued.
                    if (nameUser != null && currentUser != null) {
                        mailQueueItem = new ConfluenceMailQueueItem(nameUser.getEmail(), currentUser.getFullName() + " " + i18n.getText("discussion.mail.title"), html,
                                "text/html");
                        mailService.sendEmail(mailQueueItem);
                    } else {
                        continue;
                    }
                }
            } catch (InterruptedException e) {
                // Both exceptions come from waiting on the workbox futures in the helpers; they
                // are logged and the loop moves on.
                log.error("Error while sending the notification : ", e);
            } catch (ExecutionException e) {
                log.error("Error while sending the notification : ", e);
            }
        }
    }

    /**
     * sending of mywork notification of a discussion
     */
    private static Notification sendNotificationDiscussion(String user, String title, String message, User currentUser,
            String questionTitle, String spaceKey, String baseUrl, UserAccessor userAccessor,
            LocalNotificationService notificationService, String PLUGIN_KEY) throws InterruptedException, ExecutionException {
        // The workbox icon is the sender's picture, unlike the mail, which shows the recipient's.
        ProfilePictureInfo userProfile = userAccessor.getUserProfilePicture(currentUser);
        // The description is capped at 100 characters: a 150-character message keeps characters 0
        // to 99 only.
        if (message.length()>100) {
            message = message.substring(0,100);
        }

        // get() waits on the future from createOrUpdate, so the caller blocks until the entry is
        // stored and any failure surfaces as ExecutionException; item URL and URL are both
        // /display/{spaceKey}/{title}, a double quote is appended after the title, and grouping id
        // "fr.lanrotec.confluence.discussion" keeps these entries apart from question ones.
        return notificationService.createOrUpdate(user,
                new NotificationBuilder().application(PLUGIN_KEY).title(i18n.getText("discussion.notification.page2.title") + questionTitle + "\"").itemTitle(title)
                        .itemUrl(baseUrl + "/display/" + spaceKey + "/" + questionTitle).iconUrl(baseUrl + userProfile.getDownloadPath())
                        .itemIconUrl(baseUrl + "/download/resources/fr.lanrotec.confluence.plugins.discussion:web-discussion/sp-16-discussion.png").description(message)
                        .url(baseUrl + "/display/" + spaceKey + "/" + questionTitle)
                        .groupingId("fr.lanrotec.confluence.discussion").createNotification()).get();

    }

    /**
     * sending of mywork notification of a question
     */
    private static Notification sendNotificationQuestion(String user, String title, String message, User currentUser,
            String questionTitle, String spaceKey, String baseUrl, UserAccessor userAccessor,
            LocalNotificationService notificationService, String PLUGIN_KEY) throws InterruptedException, ExecutionException {
        // Same steps as sendNotificationDiscussion; only the i18n title key, the question icon and
        // the grouping id "fr.lanrotec.confluence.question" differ.
        ProfilePictureInfo userProfile = userAccessor.getUserProfilePicture(currentUser);
        if (message.length()>100) {
            message = message.substring(0,100);
        }

        return notificationService.createOrUpdate(user, new NotificationBuilder().application(PLUGIN_KEY).title(i18n.getText("question.notification.page2.title")+questionTitle + "\"")
                .itemTitle(title).itemUrl(baseUrl + "/display/" + spaceKey + "/" + questionTitle)
                .iconUrl(baseUrl + userProfile.getDownloadPath())
                .itemIconUrl(
                        baseUrl + "/download/resources/fr.lanrotec.confluence.plugins.discussion:web-discussion/sp-16-questionAsdiscuss.png")
                .description(message).url(baseUrl + "/display/" + spaceKey + "/" + questionTitle)
                .groupingId("fr.lanrotec.confluence.question").createNotification()).get();
    }
}
