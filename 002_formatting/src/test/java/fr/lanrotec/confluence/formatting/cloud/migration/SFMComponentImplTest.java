/*
 * Runs the migrate command for space FS and checks the JSON that the migration sends as app data
 * under the key sfmmigrationdata. The first test builds one page with a status, a footnote and a
 * stored advanced bar and compares the whole payload. The second covers a page created while
 * logged out and a bar macro with no stored row, then stores a bar whose current step is empty
 * text, after which the run answers an error.
 */
package fr.lanrotec.confluence.formatting.cloud.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Host;

class SFMComponentImplTest {
    @Test
    void migrateWritesEachPagesStatusFootnotesAndBarsAsAppData() {
        Host host = Host.start();
        // Page 1 holds no macro and the OT page lies outside the migrated space, so only page 2
        // may appear below; the REST calls address the bar as bar2, its Id parameter followed by
        // the page id, and the action stores the status "action required" for page 2.
        host.run(String.join("\n", "user alice \"Alice Martin\" alice@example.com admin", "login alice", "space FS Formatting", "space OT Other",
                "page FS Plain body='<p>none</p>'",
                "page FS Plan body='<ac:structured-macro ac:name=\"page-status\"></ac:structured-macro><p>Ship<ac:structured-macro ac:name=\"sp-footnote\">"
                        + "<ac:parameter ac:name=\"data\">Q&amp;A</ac:parameter><ac:parameter ac:name=\"note\">after tests</ac:parameter></ac:structured-macro></p>"
                        + "<ac:structured-macro ac:name=\"progress-bar-advanced\"><ac:parameter ac:name=\"Id\">bar</ac:parameter></ac:structured-macro>'",
                "page OT Elsewhere body='<ac:structured-macro ac:name=\"page-status\"></ac:structured-macro>'",
                "action /plugins/formatting/changepagestatus.action pageId=2 status=\"action required\"",
                "rest POST /rest/formatting/1.0/formatting/progressBar/addStep/FS/2/bar2 '[{\"name\":\"Draft\"}]'",
                "rest POST /rest/formatting/1.0/formatting/progressBar/addStep/FS/2/bar2 '[{\"name\":\"Review\"}]'",
                "rest POST /rest/formatting/1.0/formatting/progressBar/edit/FS/2 '{\"idBar\":\"bar2\",\"color\":\"green\",\"currentStep\":\"1\"}'"));
        String page = "{\"id_page\":\"page-2\",\"user_key\":\"account-1\",\"value\":";
        // The status goes out as "action-required" with the user's full name, the escaped Q&amp;A
        // as plain Q&A, the bar under its Id alone with currentStep as the number 1, and the steps
        // numbered 0 and 1 in the order they were added, with empty link and description.
        assertEquals("app data sfmmigrationdata:\n{\"key\":\"page-status\",\"value\":[" + page
                + "{\"status\":{\"status\":\"action-required\",\"user\":\"Alice Martin\"},\"footnote\":[{\"title\":\"Q&A\",\"description\":\"after tests\"}],"
                + "\"advancedProgressBarProperties\":[{\"id\":\"bar\",\"currentStep\":1,"
                + "\"color\":\"green\",\"steps\":[{\"idMacro\":\"bar\",\"idStep\":0,\"name\":\"Draft\",\"link\":\"\",\"description\":\"\"},"
                + "{\"idMacro\":\"bar\",\"idStep\":1,\"name\":\"Review\",\"link\":\"\",\"description\":\"\"}]}]}}]}",
                host.run("migrate fr.lanrotec.confluence.plugins.formatting.macros FS").trim());
    }

    @Test
    void migrateSendsPagesOfAnUnknownUserAndBarsNeverStoredAndFailsOnDataItCannotRead() {
        Host host = Host.start();
        host.run(String.join("\n", "user alice \"Alice Martin\" alice@example.com admin", "login alice", "space FS Formatting", "logout",
                "page FS Anonymous body='<ac:structured-macro ac:name=\"page-status\"></ac:structured-macro>'", "login alice",
                "page FS Unshown body='<ac:structured-macro ac:name=\"progress-bar-advanced\"><ac:parameter ac:name=\"Id\">bar</ac:parameter></ac:structured-macro>'"));
        String migrate = "migrate fr.lanrotec.confluence.plugins.formatting.macros FS";
        // Page 1, made while logged out, has an empty user_key and an empty status; page 2 has no
        // stored bar, so its entry has no advancedProgressBarProperties key at all.
        assertEquals("app data sfmmigrationdata:\n{\"key\":\"page-status\",\"value\":[{\"id_page\":\"page-1\",\"user_key\":\"\",\"value\":{\"status\":{},\"footnote\":[]}},"
                + "{\"id_page\":\"page-2\",\"user_key\":\"account-1\",\"value\":{\"status\":{\"user\":\"Alice Martin\"},\"footnote\":[]}}]}", host.run(migrate).trim());
        // Stores a bar for page 2 with an empty current step; the next run answers an error
        // instead of a payload.
        host.run("rest POST /rest/formatting/1.0/formatting/progressBar/addStep/FS/2/bar2 '[{\"name\":\"Draft\"}]'\n"
                + "rest POST /rest/formatting/1.0/formatting/progressBar/edit/FS/2 '{\"idBar\":\"bar2\",\"color\":\"green\",\"currentStep\":\"\"}'");
        assertTrue(host.run(migrate).startsWith("error: "));
    }
}
