/*
 * Runs the page-status change action through Host scripts and checks every place the new status
 * lands. The success test follows one change into the Bandana rows of context SPpageStatus, the
 * parameters of the page's page-status macro, the page version and the macro's own rendering. The
 * error test checks that a missing page and a user without edit right are both refused and leave
 * Bandana and the page untouched. Each test starts a fresh Host and replays PAGE first, so the
 * page under test is always id 1.
 */
package fr.lanrotec.confluence.formatting.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;

class ChangePageStatusTest {
    /**
     * An admin creates space FS and, as its first content, the page with id 1 holding one
     * page-status macro with a text parameter; the second user may only view FS.
     */
    static final String PAGE = String.join("\n", "user alice \"Alice Martin\" alice@example.com admin", "user bob \"Bob Ray\" bob@example.com",
            "login alice", "space FS Formatting", "grant bob VIEW FS",
            "page FS Plan body='<ac:structured-macro ac:name=\"page-status\"><ac:parameter ac:name=\"text\">Ready?</ac:parameter></ac:structured-macro>'");
    static final String CHANGE = "action /plugins/formatting/changepagestatus.action pageId=1 status=approved";

    @Test
    void storesTheStatusUpdatesTheMacrosAndRedirects() throws Exception {
        Host host = Host.start();
        host.run(PAGE);
        assertEquals("result: success\nredirect: http://localhost:8090/confluence/pages/viewpage.action?pageId=1\n", host.run(CHANGE));
        String stored = host.run("sql \"select BANDANAKEY, BANDANAVALUE from BANDANA where BANDANACONTEXT = 'SPpageStatus'\"");
        assertTrue(stored.contains("SPpageStatus-1 | <string>approved</string>") && stored.contains("SPpageStatusUser-1 | <string>alice</string>"), stored);
        // Pulls the stored date out of the query output so the page body and the rendering can be
        // matched against the very same text, which has a form like "Mar 02, 2024 10:15".
        String date = stored.replaceAll("(?s).*SPpageStatusDate-1 \\| <string>([^<]+)</string>.*", "$1");
        assertTrue(date.matches("\\w{3} \\d{2}, \\d{4} \\d{2}:\\d{2}"), date);
        // The action keeps the existing text parameter and appends status, user and date after it,
        // in that order, with the user given as login name.
        assertTrue(HostCommands.page("1").getBodyAsString().contains("<ac:parameter ac:name=\"text\">Ready?</ac:parameter>"
                + "<ac:parameter ac:name=\"status\">approved</ac:parameter><ac:parameter ac:name=\"user\">alice</ac:parameter>"
                + "<ac:parameter ac:name=\"date\">" + date + "</ac:parameter>"));
        assertEquals(2, HostCommands.page("1").getVersion());
        LicensedMacro macro = host.module("fr.lanrotec.confluence.plugins.formatting.macros", "page-status");
        // Empty parameters, so everything shown comes from what the action stored; the login name
        // stored above is shown as the user's full name.
        String shown = macro.executeWithLicense(Map.of(), "", new DefaultConversionContext(HostCommands.page("1").toPageContext()));
        assertTrue(shown.contains("approved") && shown.contains("Alice Martin") && shown.contains(date), shown);
    }

    @Test
    void answersErrorForAMissingPageOrWithoutEditRight() {
        Host host = Host.start();
        host.run(PAGE);
        assertTrue(host.run(CHANGE.replace("pageId=1", "pageId=99")).startsWith("result: error\naction error: The requested page does not exist."));
        host.run("login bob");
        assertTrue(host.run(CHANGE).startsWith("result: error\naction error: You do not have permission to edit this page."));
        // The output is the column header C1 followed by the count; zero means neither refused
        // call wrote a Bandana row.
        assertEquals("C1\n0", host.run("sql \"select count(*) from BANDANA where BANDANACONTEXT = 'SPpageStatus'\"").trim());
        assertEquals(1, HostCommands.page("1").getVersion());
    }
}
