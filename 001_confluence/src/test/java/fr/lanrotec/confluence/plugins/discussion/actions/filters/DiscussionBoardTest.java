/*
 * Checks the discussion board action. It builds a JSON filter body, pages through results at one
 * discussion per page, applies each filter field, shows and hides the optional columns, and checks
 * the answer for a user without access. board fills every filter field with an empty value first,
 * and only pulls the row titles out of the returned text.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.filters;

import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionBoardTest {

    /** The board's rows (title links) and its pager line for a JSON filter; empty fields filter nothing. */
    private static String board(Host host, String filter) {
        // The caller's fields are appended after the defaults, so "pageIndex":2 appears after
        // "pageIndex":1, and the test expects the later key to decide the page.
        String json = "{\"skey\":\"DS\",\"pageIndex\":1,\"statuses\":\"\",\"categories\":\"\",\"labels\":\"\",\"creator\":\"\",\"start\":\"\",\"end\":\"\"," + filter + "}";
        return host.line("action /plugins/discussion/discussionboard body='" + json + "'");
    }

    @Test
    void pagedAndFilteredList() {
        Host host = Host.start();
        // The category change uses pageId=1, which the test expects to be the first blueprint
        // page, the question.
        host.run(String.join("\n", "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com",
                "login alice", "space DS Discussions", "grant bob EDIT DS",
                "blueprint discussion-blueprint DS \"How to deploy?\" questionChecked=true labels=ops",
                "action /plugins/discussion/adddiscussioncategory key=DS categoryName=News categoryColor=00aa00 categoryManagers=bob",
                "action /plugins/discussion/changediscussioncategory pageId=1 spacekey=DS newCategoryLabel=News",
                "login bob", "blueprint discussion-blueprint DS \"Coffee machine\" labels=office", "comment \"DS:Coffee machine\" Espresso",
                "login alice", "action /plugins/discussion/editpagesize key=DS pageSize=1"));
        String first = board(host, "\"pageIndex\":1");
        String second = board(host, "\"pageIndex\":2");
        // With two discussions and a page size of 1, the pager shows 2 pages.
        assertTrue(first.contains("Page 1 / 2 (1 discussions a page)") && second.contains("Page 2 / 2"), first + second);
        assertEquals("Coffee machine,How to deploy?", only(first) + "," + only(second));

        host.line("action /plugins/discussion/editpagesize key=DS pageSize=10");
        assertEquals("How to deploy?", only(board(host, "\"statuses\":\"sp-discussion-status-new\"")));
        assertEquals("Coffee machine", only(board(host, "\"statuses\":\"sp-discussion-status-discus\"")));
        assertEquals("How to deploy?", only(board(host, "\"categories\":\"sp-discussion-category-news\"")));
        assertEquals("Coffee machine", only(board(host, "\"labels\":\"office\"")));
        assertEquals("Coffee machine", only(board(host, "\"creator\":\"bob\"")));
        // A date range in 2000 matches no discussion, so no rows come back.
        assertEquals("", only(board(host, "\"start\":\"2000-01-01\",\"end\":\"2000-12-31\"")));

        host.line("like \"DS:How to deploy?\"");
        String shown = board(host, "\"displayLikes\":\"true\",\"displayAnswers\":\"true\",\"displayLastReply\":\"true\",\"displayContributors\":\"true\"");
        // The question row shows 1 like and 0 answers, with empty last-reply and contributor
        // cells.
        assertTrue(shown.contains("How to deploy?</a></td><td>NEW</td>\n<td>News</td><td>alice</td>\n<td>1</td><td>0</td><td></td><td></td></tr>"), shown);
        assertTrue(shown.matches("(?s).*Coffee machine</a>[^\n]*\n[^\n]*\n<td>0</td><td>1</td><td>bob, [^<]+</td><td>bob </td></tr>.*"), shown);
        String hidden = board(host, "\"displayLikes\":\"false\"");
        // With likes hidden, each row closes right after the creator cell.
        assertTrue(hidden.contains("<td>alice</td>\n</tr>") && hidden.contains("<td>bob</td>\n</tr>"), hidden);

        host.run(String.join("\n", "user carol \"Carol C\" carol@example.com", "login carol"));
        String denied = board(host, "\"pageIndex\":1");
        // carol has no right on DS, so the board answers with an error and no rows.
        assertTrue(denied.startsWith("result: error") && only(denied).isEmpty(), denied);
    }

    /** The titles of the board's rows, comma-joined. */
    private static String only(String board) {
        // Keeps only the lines holding a pageId= link and replaces each line with the link text
        // that follows the numeric id.
        return String.join(",", board.lines().filter(l -> l.contains("pageId=")).map(l -> l.replaceAll(".*pageId=\\d+\">([^<]*)<.*", "$1")).toList());
    }
}
