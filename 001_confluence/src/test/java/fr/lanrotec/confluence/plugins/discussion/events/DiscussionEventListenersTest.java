/*
 * Checks the event listeners that keep discussion rows, labels, parent pages and BANDANA settings
 * in step with comments, accepted answers, moves, trashing, renames, space removal and plug-in
 * install. Before each test, start gives a fresh Host and runs DATA: two categories, each with a
 * discussion under its page, and one uncategorized discussion. Each test then issues host commands
 * and reads the AO_0FD6DB_DISCUSSION and category tables back with SQL. The private helpers find a
 * discussion page by its title.
 */
package fr.lanrotec.confluence.plugins.discussion.events;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionEventListenersTest {
    /** Space DS: categories News and Tips, a discussion in each ("Export" in News, "Shortcuts" in Tips) and one uncategorized ("Lunch"). */
    static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com admin", "user bob \"Bob B\" bob@example.com",
            "login alice", "space DS Discussions", "grant bob EDIT DS",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=News categoryColor=00aa00 categoryManagers=bob",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=Tips categoryColor=0000aa categoryManagers=bob",
            "blueprint discussion-blueprint DS Export questionChecked=true labels=\"export pdf\" category=News moveUnderAssociatedPage=on",
            "blueprint discussion-blueprint DS Shortcuts labels=keys category=Tips moveUnderAssociatedPage=on",
            "blueprint discussion-blueprint DS Lunch labels=food moveUnderAssociatedPage=on");

    /**
     * Replaced in every test by start, so no state carries over between tests.
     */
    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run(DATA);
    }

    private Object discussion(String column, String title) {
        // The column name is pasted into the query text, while the title is bound as a parameter.
        return host.sql().value("select d." + column + " from AO_0FD6DB_DISCUSSION d join CONTENT c on c.CONTENTID = d.PAGE_ID"
                + " where c.TITLE = ?", title);
    }

    private Object category(String title) {
        // The left join returns a null name for a discussion with no category, which is what the
        // move and trash tests assert.
        return host.sql().value("select g.NAME from AO_0FD6DB_DISCUSSION d join CONTENT c on c.CONTENTID = d.PAGE_ID"
                + " left join AO_0FD6DB_DISCUSSION_CATEGORY g on g.ID = d.CATEGORY_ID where c.TITLE = ?", title);
    }

    private List<String> labels(String title) {
        // Labels sorted by name, so tests can compare them with a fixed List.
        return host.sql().query("select l.NAME from CONTENT_LABEL x join LABEL l on l.LABELID = x.LABELID join CONTENT c"
                + " on c.CONTENTID = x.CONTENTID where c.TITLE = ? order by l.NAME", title).stream().map(r -> (String) r[0]).toList();
    }

    private String parent(String title) {
        return (String) host.sql().value("select p.TITLE from CONTENT c join CONTENT p on p.CONTENTID = c.PARENTID where c.TITLE = ?", title);
    }

    @Test
    void aFirstCommentPutsANewDiscussionInDiscussionAndLaterOnesChangeNothing() {
        // The status goes NEW at creation, IN_DISCUSS after the first comment, and RESOLVED once
        // an answer is accepted.
        assertEquals("NEW", discussion("STATUS", "Export"));
        // host.line returns the new comment's id, which later becomes commentId.
        String comment = host.line("comment DS:Export \"Use the menu.\"");
        assertEquals("IN_DISCUSS", discussion("STATUS", "Export"));
        host.run("action /plugins/discussion/acceptanswer pageId=" + discussion("PAGE_ID", "Export") + " commentId=" + comment
                + "\ncomment DS:Export \"Thanks\"");
        // The "Thanks" comment after the acceptance leaves the status at RESOLVED instead of
        // moving it back to IN_DISCUSS.
        assertEquals("RESOLVED", discussion("STATUS", "Export"));
    }

    @Test
    void removingAnAcceptedCommentTakesItsIdOut() {
        String first = host.line("comment DS:Export one");
        String second = host.line("comment DS:Export two");
        Object page = discussion("PAGE_ID", "Export");
        host.run("action /plugins/discussion/acceptanswer pageId=" + page + " commentId=" + first
                + "\naction /plugins/discussion/acceptanswer pageId=" + page + " commentId=" + second);
        // Accepted comment ids are stored comma-joined in order of acceptance.
        assertEquals(first + "," + second, discussion("RESOLVED_COMMENTS_ID", "Export"));
        host.line("uncomment " + first);
        // Removing an accepted comment takes only its own id out of the list.
        assertEquals(second, discussion("RESOLVED_COMMENTS_ID", "Export"));
        host.line("uncomment " + second);
        // Removing the last accepted id leaves the column null, not an empty string.
        assertNull(discussion("RESOLVED_COMMENTS_ID", "Export"));
    }

    @Test
    void aMovedDiscussionTakesTheCategoryOfItsNewParentOrGoesBackUnderUnclassified() {
        // Moving Lunch under the Tips category page gives it the Tips category.
        host.line("move DS:Lunch DS:Tips");
        assertEquals("Tips", category("Lunch"));
        // discussion-tips replaces uncategorized-discussion among the labels.
        assertTrue(labels("Lunch").contains("discussion-tips") && !labels("Lunch").contains("uncategorized-discussion"), labels("Lunch").toString());
        // Shortcuts is a discussion page, not a category page, so Export loses News, goes under
        // Unclassified and gets uncategorized-discussion instead of discussion-news.
        host.line("move DS:Export DS:Shortcuts");
        assertNull(category("Export"));
        assertEquals("Unclassified", parent("Export"));
        assertEquals(List.of("discussion-blueprint", "export", "pdf", "uncategorized-discussion"), labels("Export"));
    }

    @Test
    void trashingCleansUpCategoriesDiscussionsAndTheIndexPages() {
        // Trashing a category page deletes its category row, leaving only Tips.
        host.line("trash DS:News");
        assertEquals(List.of("Tips"), host.sql().query("select NAME from AO_0FD6DB_DISCUSSION_CATEGORY").stream().map(r -> r[0]).toList());
        // The discussion of the deleted category is moved under Unclassified.
        assertEquals("Unclassified", parent("Export"));
        host.line("trash DS:Shortcuts");
        // Trashing a discussion page deletes its row.
        assertNull(discussion("ID", "Shortcuts"));
        host.line("trash DS:Unclassified");
        // Trashing Unclassified clears its BANDANA key, and its child Export moves up under the
        // index page.
        assertNull(host.sql().value("select BANDANAVALUE from BANDANA where BANDANAKEY = 'uncategorizedIndexPageKey'"));
        assertEquals("Discussions", parent("Export"));
        host.line("trash DS:Discussions");
        // Trashing the index page clears the discussionIndexPageId setting.
        assertNull(host.sql().value("select BANDANAVALUE from BANDANA where BANDANAKEY = 'discussionIndexPageId'"));
    }

    @Test
    void renamingACategoryIndexPageRenamesTheCategoryAndRelabelsItsDiscussions() {
        // Renaming a category page renames the category.
        host.line("edit DS:News title=\"Company news\"");
        assertEquals("Company news", category("Export"));
        // The new label lowercases the name and turns its space into a hyphen: "Company news"
        // gives discussion-company-news.
        assertEquals(List.of("discussion-blueprint", "discussion-company-news", "export", "pdf"), labels("Export"));
    }

    @Test
    void removingTheSpaceDeletesItsRowsOnly() {
        // KB gets one discussion of its own before DS is removed.
        host.run("space KB Knowledge\nblueprint discussion-blueprint KB Other\nremovespace DS");
        assertEquals(List.of("KB"), host.sql().query("select SPACE_KEY from AO_0FD6DB_DISCUSSION").stream().map(r -> r[0]).toList());
        // All categories were in DS, so none remain.
        assertEquals(0L, host.sql().value("select count(*) from AO_0FD6DB_DISCUSSION_CATEGORY"));
    }

    @Test
    void installMovesTheLegacySettingsIntoRowsOnce() {
        // Legacy pages: they carry the blueprint label but have no discussion row; Talk also has a
        // comment.
        String legacy = String.join("\n", "space OLD \"Old space\"",
                "page OLD Asked labels=discussion-blueprint,pdf", "page OLD Chat labels=discussion-blueprint",
                "page OLD Talk labels=discussion-blueprint", "comment OLD:Talk hi");
        host.run(legacy);
        Object asked = host.sql().value("select CONTENTID from CONTENT where TITLE = 'Asked'");
        Object chat = host.sql().value("select CONTENTID from CONTENT where TITLE = 'Chat'");
        // Template for one BANDANA map entry keyed by Asked's page id, with %s filled in by each
        // setting's value.
        String entry = "<entry><string>" + asked + "</string>%s</entry>";
        // Writes each legacy per-page setting as a space BANDANA map; the marker keys are deleted
        // so that install migrates them.
        host.run(String.join("\n",
                "bandana OLD discussionType <map>" + entry.formatted("<boolean>true</boolean>") + "</map>",
                "bandana OLD qaStatus <map>" + entry.formatted("<string>resolved</string>")
                        + "<entry><string>" + chat + "</string><string>discuss</string></entry></map>",
                "bandana OLD qaCommentsAccepted <map>" + entry.formatted("<list><string>12</string><string>34</string></list>") + "</map>",
                "bandana OLD discussionArchived <map>" + entry.formatted("<boolean>true</boolean>") + "</map>",
                "bandana OLD viewDiscussion <map>" + entry.formatted("<int>5</int>") + "</map>",
                // the database as an older version of the plug-in left it: never migrated
                "sql \"delete from BANDANA where BANDANAKEY like '%.all.data.isMigrated'\"",
                "install fr.lanrotec.confluence.plugins.discussion"));
        String rows = "select c.TITLE, d.TYPE, d.STATUS, d.ARCHIVED, d.VIEWS, d.RESOLVED_COMMENTS_ID from AO_0FD6DB_DISCUSSION d"
                + " join CONTENT c on c.CONTENTID = d.PAGE_ID where d.SPACE_KEY = 'OLD' order by c.TITLE";
        String migrated = host.line("sql \"" + rows + "\"");
        // Asked takes QUESTION, RESOLVED, archived, 5 views and "12,34" from its settings; Chat's
        // "discuss" gives IN_DISCUSS; Talk has no status entry and also ends as IN_DISCUSS.
        // Missing settings give false, 0 and null.
        assertTrue(migrated.contains("Asked | QUESTION | RESOLVED | true | 5 | 12,34\nChat | DISCUSSION | IN_DISCUSS | false | 0 | null\n"
                + "Talk | DISCUSSION | IN_DISCUSS | false | 0 | null"), migrated);
        // After migrating, the space marker is stored as <int>1</int>.
        assertEquals("<int>1</int>", host.sql().value("select BANDANAVALUE from BANDANA where BANDANACONTEXT = 'OLD'"
                + " and BANDANAKEY like '%.space.data.isMigrated'"));
        // Migrated discussions with no category get the uncategorized label.
        assertTrue(labels("Chat").contains("uncategorized-discussion"));
        // Snapshot of the page count, to show that a second install adds no pages.
        String pages = host.line("sql \"select count(*) from CONTENT\"");
        host.line("install fr.lanrotec.confluence.plugins.discussion");
        // With the marker set, a second install leaves the rows exactly as they were.
        assertEquals(migrated, host.line("sql \"" + rows + "\""));
        assertEquals(pages, host.line("sql \"select count(*) from CONTENT\""));
    }
}
