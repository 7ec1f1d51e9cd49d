/*
 * Runs the answer, archive and category actions end to end. Each test starts a fresh Host, replays
 * the DATA script and then sends action lines. It checks both the action's textual result and the
 * question's row in AO_0FD6DB_DISCUSSION, read through SQL. start looks up the question's page id
 * and bob's comment id before every test, and discussion reads one column of that row.
 */
package fr.lanrotec.confluence.plugins.discussion.actions;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionActionsTest {
    /** alice (space admin) asks a question that bob and carol answer; carol may only view the space. */
    private static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS Discussions", "grant bob EDIT DS", "grant carol VIEW DS",
            "blueprint discussion-blueprint DS \"How to deploy?\" questionChecked=true labels=ops content=\"Which steps?\"",
            "blueprint discussion-blueprint DS \"Coffee machine\" labels=office",
            "login bob", "comment \"DS:How to deploy?\" \"Run the script.\"", "login carol", "comment \"DS:How to deploy?\" \"Ask ops.\"",
            "login alice");
    /**
     * Prefix for every action line, so A + "acceptanswer ..." runs
     * /plugins/discussion/acceptanswer.
     */
    private static final String A = "action /plugins/discussion/";

    private Host host;
    private long question;
    private long bobComment;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run(DATA);
        question = HostCommands.page("DS:How to deploy?").getId();
        // bob commented before carol, so his comment is taken to be the one with the smaller
        // content id under the question page.
        bobComment = ((Number) host.sql().value("select min(CONTENTID) from CONTENT where PAGEID = ?", question)).longValue();
    }

    private Object discussion(String column) {
        // The column name is pasted into the SQL text and must be a literal column. The page id is
        // passed as a bound parameter.
        return host.sql().value("select " + column + " from AO_0FD6DB_DISCUSSION where PAGE_ID = ?", question);
    }

    @Test
    void acceptArchiveAndCommentButtons() {
        String out = host.line(A + "acceptanswer pageId=" + question + " commentId=" + bobComment);
        assertTrue(out.endsWith("redirect: http://localhost:8090/confluence/pages/viewpage.action?pageId=" + question), out);
        assertEquals("RESOLVED", discussion("STATUS"));
        assertEquals(String.valueOf(bobComment), discussion("RESOLVED_COMMENTS_ID"));
        // As the admin, alice is told the id of the accepted comment.
        assertEquals("result: success\n#1\n" + bobComment + "-\n", host.line(A + "injectactioncomment question=" + question));
        host.line("login carol");
        // carol, who may only view, gets a different first line (#2) for the same question.
        assertTrue(host.line(A + "injectactioncomment question=" + question).startsWith("result: success\n#2\n"));
        host.line("login alice");

        host.line(A + "unacceptanswer pageId=" + question + " commentId=" + bobComment);
        assertEquals("IN_DISCUSS", discussion("STATUS"));
        assertNull(discussion("RESOLVED_COMMENTS_ID"));
        // A commentId that is not a number leaves the status unchanged.
        host.line(A + "acceptanswer pageId=" + question + " commentId=abc");
        assertEquals("IN_DISCUSS", discussion("STATUS"));

        host.line(A + "archivediscussion pageId=" + question);
        // The lock check reports true while the discussion is archived and false once it is
        // reopened.
        assertEquals("result: success\n!true\n", host.line(A + "verifylockpagecomment question=" + question));
        host.line(A + "opendiscussion pageId=" + question);
        assertEquals("result: success\n!false\n", host.line(A + "verifylockpagecomment question=" + question));
    }

    @Test
    void viewerChangesNothing() {
        host.line("login carol");
        // carol only has VIEW on DS, so her accept and archive must leave the row unchanged.
        host.line(A + "acceptanswer pageId=" + question + " commentId=" + bobComment);
        host.line(A + "archivediscussion pageId=" + question);
        assertEquals("IN_DISCUSS", discussion("STATUS"));
        assertEquals(false, discussion("ARCHIVED"));
        // alice resolves and archives the question, then hands control back to carol so the next
        // two lines test whether a viewer can undo that.
        host.run(String.join("\n", "login alice", A + "acceptanswer pageId=" + question + " commentId=" + bobComment,
                A + "archivediscussion pageId=" + question, "login carol"));
        host.line(A + "unacceptanswer pageId=" + question + " commentId=" + bobComment);
        host.line(A + "opendiscussion pageId=" + question);
        assertEquals("RESOLVED", discussion("STATUS"));
        assertEquals(true, discussion("ARCHIVED"));
    }

    @Test
    void moveToACategoryMailsItsManagers() {
        host.line(A + "adddiscussioncategory key=DS categoryName=News categoryColor=00aa00 categoryManagers=bob categoryNotification=on");
        host.line("login carol");
        String move = A + "changediscussioncategory pageId=" + question + " spacekey=DS newCategoryLabel=News moveCheckbox=true";
        // The move requires a right carol lacks, so she gets an error, while alice's identical
        // line succeeds.
        assertTrue(host.line(move).startsWith("result: error"));
        host.line("login alice");
        assertTrue(host.line(move).startsWith("result: success"));
        assertEquals("News", HostCommands.page("DS:How to deploy?").getParent().getTitle());
        // Moving to category News adds the label discussion-news to the page.
        assertEquals(1L, host.sql().value("select count(*) from CONTENT_LABEL c join LABEL l on l.LABELID = c.LABELID"
                + " where c.CONTENTID = ? and l.NAME = 'discussion-news'", question));
        String outbox = host.line("outbox");
        // Because notification is on for News, its manager bob gets both a mail and a
        // notification.
        assertTrue(outbox.contains("mail to=bob@example.com") && outbox.contains("notification to=bob"), outbox);

        // a manager name that is no user is skipped, the others are still mailed
        host.line(A + "adddiscussioncategory key=DS categoryName=Tips categoryColor=0000aa categoryManagers=ghost,bob categoryNotification=on");
        for (long page : new long[] {question, HostCommands.page("DS:Coffee machine").getId()}) {
            assertTrue(host.line(A + "changediscussioncategory pageId=" + page + " spacekey=DS newCategoryLabel=Tips").startsWith("result: success"));
        }
        // One mail from the News move plus one for each of the two Tips moves gives 3. split with
        // limit -1 keeps trailing empty parts, so the number of parts minus one counts the
        // occurrences.
        assertEquals(3, host.line("outbox").split("mail to=bob@example.com", -1).length - 1);
    }
}
