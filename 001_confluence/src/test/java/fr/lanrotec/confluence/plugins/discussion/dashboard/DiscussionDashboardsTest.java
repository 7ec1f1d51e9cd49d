/*
 * Tests the dashboard servlets: per-space counts on the main page, label counts, label search with
 * its pager, title search, two searches served at once, and the login redirect for anonymous
 * users. start builds the shared data and accepts carol's answer. row cuts one table row out of a
 * page, and titles collects the discussion link texts into a sorted set. whileAnotherRuns calls
 * the live servlet directly with mock requests, so two requests can overlap.
 */
package fr.lanrotec.confluence.plugins.discussion.dashboard;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import standin.Host;
import standin.HostCommands;

import javax.servlet.http.HttpServlet;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionDashboardsTest {
    /** Two spaces: DS (alice's question, answered by bob and carol, and a Support discussion) and QA; six discussions labelled export. */
    private static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS \"Team space\"", "space QA Questions",
            "grant bob EDIT DS", "grant carol EDIT DS", "grant bob EDIT QA", "grant carol EDIT QA",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=Support categoryColor=336699 categoryManagers=bob",
            "blueprint discussion-blueprint DS \"How do I export?\" questionChecked=true labels=\"export pdf\" content=\"Where?\"",
            "blueprint discussion-blueprint DS \"Export to Word\" labels=export category=Support moveUnderAssociatedPage=on",
            "login bob", "blueprint discussion-blueprint DS \"Export formats\" labels=export", "blueprint discussion-blueprint DS \"Roadmap ideas\"",
            "blueprint discussion-blueprint QA \"Export of tables\" labels=export", "blueprint discussion-blueprint QA Printing labels=pdf",
            "comment \"DS:How do I export?\" \"Use the export menu.\"",
            "login carol", "comment \"DS:How do I export?\" \"Or the PDF button.\"", "comment QA:Printing \"Print to PDF.\"",
            "blueprint discussion-blueprint QA \"Export of charts\" labels=export", "blueprint discussion-blueprint QA \"Export settings\" labels=export",
            "login alice");
    private static final String S = "servlet /discussion/dashboard";

    private Host host;

    /** A host holding DATA, with carol's answer to the question accepted. */
    private Host start() {
        host = Host.start();
        host.run(DATA);
        long question = HostCommands.page("DS:How do I export?").getId();
        // carol answered after bob, so the question's highest content id is taken to be her
        // comment.
        host.line("action /plugins/discussion/acceptanswer pageId=" + question + " commentId="
                + host.sql().value("select max(CONTENTID) from CONTENT where PAGEID = ?", question));
        return host;
    }

    private static String row(String page, String marker) {
        int start = page.indexOf(marker);
        assertTrue(start >= 0, page);
        // Returns the text from the marker up to the next </tr>, so it fails if the marker sits in
        // the page's last row with no closing tag after it.
        return page.substring(start, page.indexOf("</tr>", start));
    }

    private static Set<String> titles(String page) {
        Set<String> titles = new TreeSet<>();
        // The lazy .*? stops at the first "> after the row start, so group 1 is the text of the
        // first link in the row.
        Matcher title = Pattern.compile("<tr class=\"discussion\".*?\">([^<]+)</a>").matcher(page);
        while (title.find()) {
            titles.add(title.group(1));
        }
        return titles;
    }

    @Test
    void mainDashboardCountsEachSpaceAndShowsTheFavouriteOneWatched() {
        start();
        String page = host.line(S);
        String ds = row(page, "data-space-key=\"DS\"");
        // This is the latest modification among DS discussion pages and their comments, joined
        // either on the page itself or on content whose PAGEID is that page.
        Date last = (Date) host.sql().value("select max(c.LASTMODDATE) from CONTENT c join AO_0FD6DB_DISCUSSION d"
                + " on d.PAGE_ID = c.CONTENTID or d.PAGE_ID = c.PAGEID where d.SPACE_KEY = 'DS'");
        // DS has 4 discussions (the question, Export to Word, Export formats, Roadmap ideas) and 2
        // comments, both on the question.
        assertTrue(ds.contains(">Team space</a>") && ds.contains("pageId=" + HostCommands.page("DS:Discussions").getId() + "\">Discussions</a>")
                && ds.contains("Discussions: 4<") && ds.contains("Contributors: 3<") && ds.contains("Comments: 2<")
                && ds.contains("<td>" + new SimpleDateFormat("MM d, yyyy HH:mm").format(last) + "</td>") && !ds.contains("watched"), ds);
        String qa = row(page, "data-space-key=\"QA\"");
        // QA has 4 discussions from bob and carol and carol's one comment on Printing.
        assertTrue(qa.contains("Discussions: 4<") && qa.contains("Contributors: 2<") && qa.contains("Comments: 1<"), qa);

        host.line("label DS:Discussions my:favourite");
        // The favourite label marks DS as watched for alice only; QA stays unwatched, and bob does
        // not see DS as watched.
        assertTrue(row(host.line(S), "data-space-key=\"DS\"").contains("<td>watched</td>"));
        assertFalse(row(host.line(S), "data-space-key=\"QA\"").contains("watched"));
        host.line("login bob");
        assertFalse(row(host.line(S), "data-space-key=\"DS\"").contains("watched"));
    }

    @Test
    void labelsDashboardCountsTheLabelsOfDiscussionPagesOnly() {
        start();
        // Notes is an ordinary page, so its export and notes labels must not change any count.
        host.line("page DS Notes labels=export,notes");
        String page = host.line(S + "/labels");
        // export counts the 6 discussions but not Notes. uncategorized-discussion counts 7, which
        // is the 8 discussions minus Export to Word, filed in Support.
        assertTrue(page.contains("<td>export</td><td>6</td>") && page.contains("<td>pdf</td><td>2</td>")
                && page.contains("<td>uncategorized-discussion</td><td>7</td>") && page.contains("<td>discussion-support</td><td>1</td>"), page);
        assertFalse(page.contains("notes") || page.contains(">discussion-blueprint<"), page);
    }

    @Test
    void labelSearchShowsFiveDiscussionsAPageWithThePager() {
        start();
        String first = host.line(S + "/label label=export");
        // The same search can also be given as a query string, here asking for page 2.
        String second = host.line(S + "/label?label=export&page=2");
        assertEquals(5, titles(first).size(), first);
        // The 6 export discussions split into 5 on page 1 and 1 on page 2.
        assertEquals(1, titles(second).size(), second);
        // A page value that is not a number gives the same rows as page 1.
        assertEquals(titles(first), titles(host.line(S + "/label label=export page=x")));
        Set<String> all = new TreeSet<>(titles(first));
        all.addAll(titles(second));
        assertEquals(Set.of("How do I export?", "Export to Word", "Export formats", "Export of tables", "Export of charts", "Export settings"), all);
        assertTrue(first.contains("<strong>1</strong> <a href=\"http://localhost:8090/confluence/plugins/servlet/discussion/dashboard/label"
                + "?label=export&page=2\">2</a>"), first);
        assertTrue(second.contains("2 / 2:") && second.contains("<strong>2</strong>"), second);
        String question = row(first + second, "How do I export?");
        assertTrue(question.contains("RESOLVED") && question.contains("Alice A, ") && question.contains("<td>2</td>")
                && question.contains("<td>Carol C</td>"), question);
    }

    @Test
    void titleSearchListsStatusCategoryLastCommentAndContributors() {
        start();
        // Only the question's title contains lowercase export; the other titles spell it Export,
        // and they are not returned.
        String page = host.line(S + "/search term=export");
        assertEquals(Set.of("How do I export?"), titles(page));
        String question = row(page, "How do I export?");
        assertTrue(question.contains("<td>RESOLVED</td>") && question.contains("<td>Undefined</td>") && question.contains("<td>2</td>")
                && question.contains("<td>Carol C, ") && question.contains("Or the PDF button.") && question.contains("<td>Alice A, Carol C</td>"),
                question);

        String word = host.line(S + "/search term=Word");
        // A categorized discussion shows its category name in the category's colour.
        assertTrue(row(word, "Export to Word").contains("<td>NEW</td>\n<td><span style=\"color:#336699\">Support</span></td>"), word);
        String none = host.line(S + "/search term=nowhere");
        assertTrue(titles(none).isEmpty() && none.contains("No discussion found."), none);

        // A user whose name and full name hold an apostrophe must still appear correctly as last
        // commenter and contributor.
        host.run("user \"o'hara\" \"Scarlett O'Hara\" scarlett@example.com\ngrant \"o'hara\" EDIT DS\nlogin \"o'hara\"\n"
                + "comment \"DS:Roadmap ideas\" \"More charts, please.\"\nlogin alice");
        String roadmap = row(host.line(S + "/search term=Roadmap"), "Roadmap ideas");
        assertTrue(roadmap.contains("<td>Scarlett O'Hara, ") && roadmap.contains("<td>Bob B, Scarlett O'Hara</td>"), roadmap);
    }

    @Test
    void searchesServedAtOnceKeepEachTheirOwnTermAndPage() throws Exception {
        start();
        // Searching for o matches 7 titles, every discussion except Printing, so with 5 per page
        // the result has a page 2 of 2. The term=Word search runs in between.
        String titles = whileAnotherRuns("discussion-search-dashboard", "term=o&page=2", "term=Word");
        assertTrue(titles.contains("2 / 2:") && titles.contains("Roadmap ideas"), titles);
        String labelled = whileAnotherRuns("discussion-labels-search-dashboard", "label=export&page=2", "label=pdf");
        // The first response must still show its own page 2 and its own label, even though the
        // other request ran while it was being served.
        assertTrue(labelled.contains("2 / 2:") && labelled.contains("labelled export"), labelled);
    }

    /** Serves QUERY on the live servlet; once it reaches its pager, OTHER is served on a second thread until done or held back. */
    private String whileAnotherRuns(String servletKey, String query, String other) throws Exception {
        HttpServlet servlet = host.module("fr.lanrotec.confluence.plugins.discussion", servletKey);
        // The user is held per thread, so the second thread has to set it again before calling the
        // servlet.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Thread second = new Thread(() -> {
            AuthenticatedUserThreadLocal.set(user);
            try {
                servlet.service(request(other, null), new MockHttpServletResponse());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request(query, second), response);
        second.join();
        return response.getContentAsString();
    }

    private static MockHttpServletRequest request(String query, Thread second) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/confluence/plugins/servlet/discussion/dashboard") {
            @Override
            public StringBuffer getRequestURL() {
                // The state check starts the second thread only on the first call to
                // getRequestURL, even if the servlet reads the URL again.
                if (second != null && second.getState() == Thread.State.NEW) {
                    second.start();
                    ThreadInfo info;
                    // The loop polls every millisecond until the second thread is blocked on a
                    // lock held by this thread, or it has ended and getThreadInfo returns null.
                    while ((info = ManagementFactory.getThreadMXBean().getThreadInfo(second.getId())) != null
                            && info.getLockOwnerId() != Thread.currentThread().getId()) {
                        LockSupport.parkNanos(1_000_000);
                    }
                }
                return super.getRequestURL();
            }
        };
        for (String pair : query.split("&")) {
            // Each pair has to contain a value after =, or indexing [1] fails. Values are passed
            // as written, without URL decoding.
            request.addParameter(pair.split("=")[0], pair.split("=")[1]);
        }
        // The query string is set as well, so code that reads it rather than the parameters sees
        // the same term and page.
        request.setQueryString(query);
        return request;
    }

    @Test
    void anonymousUsersAreSentToTheLogin() {
        host = Host.start();
        host.line("logout");
        // An anonymous request is redirected to login, with the full requested URL, query
        // included, URL-encoded in os_destination.
        assertEquals("redirect: http://localhost:8090/confluence/login.action?os_destination="
                + URLEncoder.encode("http://localhost:8090/confluence/plugins/servlet/discussion/dashboard/search?term=x", StandardCharsets.UTF_8),
                host.line(S + "/search?term=x"));
    }
}
