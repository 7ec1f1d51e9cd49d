/*
 * Checks what creating a page from the discussion blueprint leaves behind in space DS: the index
 * and Unclassified pages, the sidebar quick link, the page labels, the parent page, the
 * AO_0FD6DB_DISCUSSION rows and the mails and notifications in the outbox. Each test starts its
 * own Host and runs USERS plus lines of its own as one script. It then reads the results back with
 * SQL through host.sql() or with host.line. The helpers find pages by title, so every title in a
 * script must be unique.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import com.atlassian.confluence.plugins.ia.service.SidebarLinkService;

import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionBlueprintCreationEventListenerTest {
    /**
     * Shared script: three users with full names and mail addresses, then space DS created while
     * alice is logged in, with EDIT granted to bob and carol; tests append their own commands
     * after a newline.
     */
    private static final String USERS = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS Discussions", "grant bob EDIT DS", "grant carol EDIT DS");

    /** The labels of the page, sorted, comma-joined. */
    private static Object labels(Host host, String title) {
        // Ordering inside group_concat makes the result independent of the order labels were
        // added, so tests can compare one fixed string such as
        // "discussion-blueprint,export,pdf,uncategorized-discussion".
        return host.sql().value("select group_concat(l.NAME order by l.NAME separator ',') from CONTENT c join CONTENT_LABEL cl"
                + " on cl.CONTENTID = c.CONTENTID join LABEL l on l.LABELID = cl.LABELID where c.TITLE = ?", title);
    }

    private static Object parent(Host host, String title) {
        // Joins CONTENT to itself on PARENTID to return the title of the page's parent.
        return host.sql().value("select p.TITLE from CONTENT c join CONTENT p on p.CONTENTID = c.PARENTID where c.TITLE = ?", title);
    }

    @Test
    void questionAndDiscussionGetTheirLabelsRowsIndexPageAndNotifications() throws Exception {
        Host host = Host.start();
        // alice creates a question (questionChecked=true) with the labels "export pdf", bob as
        // stakeholder and a body; then bob logs in and creates a plain discussion with no
        // category.
        host.run(USERS + "\nblueprint discussion-blueprint DS \"How do I export?\" questionChecked=true labels=\"export pdf\""
                + " stakeholders=bob content=\"Where is the PDF export?\" moveUnderAssociatedPage=on"
                + "\nlogin bob\nblueprint discussion-blueprint DS \"Roadmap ideas\" moveUnderAssociatedPage=on");
        // Two creations still leave exactly one index page and one Unclassified page, so the
        // second creation reuses the pages the first one made.
        assertEquals(1L, host.sql().value("select count(*) from CONTENT where TITLE = 'Discussions'"));
        assertEquals(1L, host.sql().value("select count(*) from CONTENT where TITLE = 'Unclassified'"));
        Long index = (Long) host.sql().value("select CONTENTID from CONTENT where TITLE = 'Discussions'");
        // The space's sidebar quick link points at the index page's content id.
        assertTrue(host.service(SidebarLinkService.class).hasQuickLink("DS", index));
        // The index page body holds the discussion-list macro, read here through the host's sql
        // command.
        assertTrue(host.run("sql \"select BODY from BODYCONTENT where CONTENTID = " + index + "\"").contains("ac:name=\"discussion-list\""));
        // discussion-blueprint marks every blueprint page, export and pdf come from splitting
        // labels= on spaces, and uncategorized-discussion comes from having no category.
        assertEquals("discussion-blueprint,export,pdf,uncategorized-discussion", labels(host, "How do I export?"));
        assertEquals("discussion-blueprint,uncategorized-discussion", labels(host, "Roadmap ideas"));
        // With no category and moveUnderAssociatedPage=on, the discussion is placed under the
        // Unclassified page.
        assertEquals("Unclassified", parent(host, "Roadmap ideas"));
        // One row per page in PAGE_ID order: questionChecked gives type QUESTION, both start NEW,
        // and CREATOR is whoever was logged in at creation (alice, then bob).
        assertEquals("How do I export?:QUESTION:NEW:alice|Roadmap ideas:DISCUSSION:NEW:bob|", host.sql().value("select group_concat("
                + "c.TITLE || ':' || d.TYPE || ':' || d.STATUS || ':' || d.CREATOR || '|' order by d.PAGE_ID separator '')"
                + " from AO_0FD6DB_DISCUSSION d join CONTENT c on c.CONTENTID = d.PAGE_ID"));
        String outbox = host.line("outbox");
        // "2 sent" is the mail and the notification to bob, the only stakeholder; bob's own
        // discussion names no stakeholder and adds nothing. Passing outbox as the message prints
        // it when the check fails.
        assertTrue(outbox.startsWith("2 sent\nmail to=bob@example.com subject=\"Alice A shared a question with you\"")
                && outbox.contains("notification to=bob ") && outbox.contains("title=\"New question: \"How do I export?\"\""), outbox);
    }

    @Test
    void discussionOfACategoryNotifiesItsManagersAndGoesUnderItsPage() {
        Host host = Host.start();
        // Category Support gets carol as manager with notification on; "Printer jam" is created
        // with moveUnderAssociatedPage=on, "Paper" without it.
        host.run(USERS + "\naction /plugins/discussion/adddiscussioncategory key=DS categoryName=Support categoryColor=336699"
                + " categoryManagers=carol categoryNotification=on"
                + "\nblueprint discussion-blueprint DS \"Printer jam\" category=Support content=\"It jams.\" moveUnderAssociatedPage=on"
                + "\nblueprint discussion-blueprint DS \"Paper\" category=Support");
        // The category label is "discussion-" plus the lowercased category name: Support gives
        // discussion-support, which replaces uncategorized-discussion.
        assertEquals("discussion-blueprint,discussion-support", labels(host, "Printer jam"));
        assertEquals("Support", parent(host, "Printer jam"));
        // Without moveUnderAssociatedPage the page stays under the Discussions index even though
        // it has a category.
        assertEquals("Discussions", parent(host, "Paper"));
        // No discussion here lacks a category, so no Unclassified page is created.
        assertEquals(0L, host.sql().value("select count(*) from CONTENT where TITLE = 'Unclassified'"));
        // Support, the first category created, has id 1, and both discussions point to it.
        assertEquals(2L, host.sql().value("select count(*) from AO_0FD6DB_DISCUSSION where CATEGORY_ID = 1"));
        String outbox = host.line("outbox");
        // Four items: each of the two discussions sends carol, as manager, a mail and a
        // notification; the first is the mail about "Printer jam".
        assertTrue(outbox.startsWith("4 sent\nmail to=carol@example.com subject=\"Alice A shared a discussion with you\"")
                && outbox.contains("notification to=carol ") && outbox.contains("title=\"New discussion: \"Printer jam\"\""), outbox);
    }

    @Test
    void stakeholdersAreNotifiedForTheUncategorizedCategoryToo() {
        Host host = Host.start();
        // Inserts a category row directly with id -1, the id the REST tests show for the default
        // Undefined category, with no managers and notification "off".
        host.run(USERS + "\nsql \"insert into AO_0FD6DB_DISCUSSION_CATEGORY (ID, NAME, COLOR, LABEL, SPACE_KEY, MANAGERS, NOTIFICATION)"
                + " values (-1, 'Loose', 'CCCCCC', 'loose', 'DS', '', 'off')\""
                + "\nblueprint discussion-blueprint DS \"Printer jam\" category=Loose stakeholders=bob");
        String outbox = host.line("outbox");
        // Even with notification "off" on the category, stakeholder bob still gets his mail and
        // notification.
        assertTrue(outbox.startsWith("2 sent\nmail to=bob@example.com subject=\"Alice A shared a discussion with you\"")
                && outbox.contains("notification to=bob "), outbox);
    }
}
