/*
 * Renders the plug-in's macros on pages built by the DISCUSSIONS script and checks their HTML.
 * Most tests go through render, which fetches the macro module, wraps the page's context in a
 * DefaultConversionContext and calls executeWithLicense. The first test goes through the host's
 * macro command instead, whose output is the licence error. Tests rely on the script's creation
 * order: the question is page 1 and the two answers are comments 5 and 6.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.pages.Page;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionMacrosTest {
    /** alice asks a question (labels export, pdf), bob starts a discussion; bob and carol answer the question (comments 5, 6). */
    private static final String DISCUSSIONS = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS Discussions", "grant bob EDIT DS", "grant carol EDIT DS",
            "blueprint discussion-blueprint DS \"How do I export?\" questionChecked=true labels=\"export pdf\" stakeholders=bob"
                    + " content=\"Where is the PDF export?\" moveUnderAssociatedPage=on",
            "login bob", "blueprint discussion-blueprint DS \"Roadmap ideas\" moveUnderAssociatedPage=on",
            "comment \"DS:How do I export?\" \"Use the export menu.\"", "login carol", "comment \"DS:How do I export?\" \"Or the PDF button.\"");
    /**
     * Page references take the form "space:title".
     */
    private static final String QUESTION = "DS:How do I export?";
    private static final String INDEX = "DS:Discussions";

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run(DISCUSSIONS);
    }

    /** The macro rendered on the page, behind the licence check. */
    private String render(String macro, String page, String... params) throws Exception {
        // params alternate name and value; an odd count fails on params[i + 1].
        Map<String, String> parameters = new java.util.HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            parameters.put(params[i], params[i + 1]);
        }
        // Looked up by plug-in key and macro key, then called with an empty body.
        LicensedMacro live = host.module("fr.lanrotec.confluence.plugins.discussion", macro);
        return live.executeWithLicense(parameters, "", new DefaultConversionContext(HostCommands.page(page).toPageContext()));
    }

    @Test
    void aMacroShowsTheLicenceMessageFromItsStart() {
        // Through the macro command the output is only the licence-error block.
        String out = host.line("macro discussion-summary " + INDEX);
        assertTrue(out.contains("discussion-license-error") && out.contains("<strong>No licence found</strong>")
                && out.contains("This app needs a licence."), out);
    }

    @Test
    void contributorsOfThePageAndOfTheSpaceCountCommentsAndAcceptedOnes() throws Exception {
        // carol, still logged in from the script, comments on "Roadmap ideas"; alice then accepts
        // bob's comment 5 on page 1.
        host.run("comment \"DS:Roadmap ideas\" \"Plan it.\"\nlogin alice\naction /plugins/discussion/acceptanswer pageId=1 commentId=5");
        String page = render("discussion-contributors", QUESTION);
        // Columns after the name are comments and accepted comments on this page: bob 1 and 1,
        // carol 1 and 0.
        assertTrue(page.contains("Bob B</a></td><td>1</td><td>1</td>") && page.contains("Carol C</a></td><td>1</td><td>0</td>"), page);
        String space = render("discussion-space-contributors", INDEX);
        // Space-wide, carol's comment on "Roadmap ideas" raises her count to 2, while bob's stays
        // 1 and 1.
        assertTrue(space.contains("Bob B</a></td><td>1</td><td>1</td>") && space.contains("Carol C</a></td><td>2</td><td>0</td>"), space);
    }

    @Test
    void infoBlockCountsOneViewPerRenderAndRecomputesTheStatus() throws Exception {
        // The first render records view 1; two comments and none accepted give IN_DISCUSS, and no
        // category shows as Undefined.
        String first = render("discussion-info", QUESTION);
        assertTrue(first.contains("QUESTION</span> <span class=\"status\">IN_DISCUSS") && first.contains("Views 1 ")
                && first.contains("Comments 2") && first.contains("<span class=\"category\">Undefined</span>"), first);
        assertTrue(render("discussion-info", QUESTION).contains("Views 2 "));
        // no comment gives NEW, an accepted comment RESOLVED
        assertTrue(render("discussion-info", "DS:Roadmap ideas").contains("DISCUSSION</span> <span class=\"status\">NEW"));
        host.run("login alice\naction /plugins/discussion/acceptanswer pageId=1 commentId=6");
        assertTrue(render("discussion-info", QUESTION).contains("status\">RESOLVED"));
        // Three renders of the question gave three views; renders of other pages do not count
        // toward page 1.
        assertEquals(3, host.sql().value("select VIEWS from AO_0FD6DB_DISCUSSION where PAGE_ID = 1"));
    }

    @Test
    void infoAndContributorsRenderOnContentWithNoDiscussion() throws Exception {
        // The index page has no discussion row, so no info block is produced.
        assertFalse(render("discussion-info", INDEX).contains("discussion-info"));
        // the preview of a retitled page: no saved page has that title
        Page draft = HostCommands.page(QUESTION);
        // The new title matches no saved page, so neither macro finds a discussion: no info block
        // and no table rows.
        draft.setTitle("How do I export it?");
        DefaultConversionContext preview = new DefaultConversionContext(draft.toPageContext());
        LicensedMacro info = host.module("fr.lanrotec.confluence.plugins.discussion", "discussion-info");
        assertFalse(info.executeWithLicense(new java.util.HashMap<>(), "", preview).contains("discussion-info"));
        LicensedMacro contributors = host.module("fr.lanrotec.confluence.plugins.discussion", "discussion-contributors");
        assertFalse(contributors.executeWithLicense(new java.util.HashMap<>(), "", preview).contains("<td>"));
    }

    @Test
    void listShowsTheSpaceDiscussionsFilteredByLabels() throws Exception {
        // displayViews and displayContributors add columns; the question's contributors are bob
        // and carol, and one page of results shows 10 items a page.
        String all = render("discussion-list", INDEX, "displayViews", "true", "displayContributors", "true");
        assertTrue(all.contains(">How do I export?</a>") && all.contains(">Roadmap ideas</a>") && all.contains("<td>bob carol </td>")
                && all.contains("1 / 1 (10 a page)"), all);
        String pdf = render("discussion-list", INDEX, "labels", "pdf");
        // The pdf filter keeps only the question, so the Roadmap row and the contributor cell are
        // gone.
        assertTrue(pdf.contains(">How do I export?</a>") && !pdf.contains("Roadmap ideas") && !pdf.contains("<td>bob carol </td>"), pdf);
        String none = render("discussion-list", INDEX, "labels", "unused");
        // A label no page has gives the empty message and page count "0 / 0".
        assertTrue(none.contains("No discussion yet.") && none.contains("0 / 0"), none);
    }

    @Test
    void summaryCountsQuestionsDiscussionsAndCommentsPerCategory() throws Exception {
        String all = render("discussion-summary", INDEX);
        // One question and one discussion, the question's two comments, and three contributors:
        // alice, bob and carol.
        assertTrue(all.contains("Questions: 1 · Discussions: 1\n· Comments: 2 · Contributors: 3"), all);
        // Filtering by pdf leaves the question and drops the discussion.
        assertTrue(render("discussion-summary", INDEX, "labels", "pdf").contains("Questions: 1 · Discussions: 0"));
        // alice adds category Support with no managers and a discussion in it.
        host.run("login alice\naction /plugins/discussion/adddiscussioncategory key=DS categoryName=Support categoryColor=336699 categoryManagers="
                + "\nblueprint discussion-blueprint DS \"Printer jam\" category=Support");
        String categories = render("discussion-summary", INDEX);
        // Per-category counts appear as list items once a category holds a discussion.
        assertTrue(categories.contains("Discussions: 2") && categories.contains(">Support: 1</li>"), categories);
        // "Printer jam" lacks the pdf label, so the filtered summary has no Support entry.
        assertFalse(render("discussion-summary", INDEX, "labels", "pdf").contains("Support: 1"));
    }
}
