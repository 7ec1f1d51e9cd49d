/*
 * Drives the formatting REST resource end to end through a Host started in each test, which runs
 * text commands and prints each answer as a status line followed by the body. The shared script
 * creates page 1, which holds one progress-bar macro; call sends a request and bar reads back what
 * the resource wrote into that macro. The first test walks the steps through add, edit, read and
 * remove, and the second checks the edit, view and page-ownership refusals.
 */
package fr.lanrotec.confluence.formatting.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;

class FormattingRestTest {
    /**
     * The verb fills the %s, and callers append the rest of the path, then any quoted JSON body.
     */
    static final String R = "rest %s /rest/formatting/1.0/formatting/";
    /**
     * Run right after Host.start, this script gives the page id 1, which every path below and bar
     * rely on; the second user only gets view rights on FS.
     */
    static final String PAGE = String.join("\n", "user alice \"Alice Martin\" alice@example.com admin", "user bob \"Bob Ray\" bob@example.com",
            "login alice", "space FS Formatting", "grant bob VIEW FS",
            "page FS Plan body='<ac:structured-macro ac:name=\"progress-bar-advanced\"><ac:parameter ac:name=\"Id\">bar</ac:parameter></ac:structured-macro>'");

    static String call(Host host, String verb, String path) {
        return host.run(String.format(R, verb) + path).trim();
    }

    /**
     * The greedy pattern keeps only what follows the Id parameter up to the closing macro tag,
     * that is, the parameters the resource adds; a body that does not match comes back whole.
     */
    static String bar() {
        return HostCommands.page("1").getBodyAsString().replaceAll(".*<ac:parameter ac:name=\"Id\">bar</ac:parameter>(.*)</ac:structured-macro>", "$1");
    }

    /**
     * addStep answers the index of its first new step, which is the count before the call: 0, then
     * 1, and 1 again at the end, when two steps are added after one remains.
     */
    @Test
    void readsAndChangesTheBarItsStepsAndTheMacro() {
        Host host = Host.start();
        host.run(PAGE);
        assertEquals("status: 200\n0", call(host, "POST", "progressBar/addStep/FS/1/bar1 '[{\"name\":\"Draft\",\"description\":\"<b>first</b>\"}]'"));
        assertEquals("status: 200\n1", call(host, "POST", "progressBar/addStep/FS/1/bar1 '[{\"name\":\"Review\",\"link\":\"http://x\"}]'"));
        assertEquals("<ac:parameter ac:name=\"steps\">Draft,Review</ac:parameter>", bar());
        assertEquals("status: 200\nOK", call(host, "POST", "progressBar/edit/FS/1 '{\"idBar\":\"bar1\",\"color\":\"green\",\"currentStep\":\"1\"}'"));
        assertEquals("status: 200\n{\"color\":\"green\",\"currentStep\":\"1\"}", call(host, "GET", "progressBar/setting/bar1/FS"));
        assertEquals("<ac:parameter ac:name=\"steps\">Draft,Review</ac:parameter><ac:parameter ac:name=\"current-step\">1</ac:parameter>", bar());
        // A step without a link or description comes back with empty strings, and descriptions
        // come back HTML-escaped.
        assertEquals("status: 200\n[{\"idBar\":\"bar1\",\"idStep\":\"0\",\"name\":\"Draft\",\"link\":\"\",\"description\":\"&lt;b&gt;first&lt;/b&gt;\"},"
                + "{\"idBar\":\"bar1\",\"idStep\":\"1\",\"name\":\"Review\",\"link\":\"http://x\",\"description\":\"\"}]", call(host, "GET", "progressBar/steps/bar1"));
        assertEquals("status: 200\n[\"Draft\",\"Review\"]", call(host, "GET", "progressBar/stepsNames/bar1"));
        assertEquals("status: 200\n{\"name\":\"Review\",\"link\":\"http://x\",\"description\":\"\"}", call(host, "GET", "step/setting/1/bar1/1"));
        // Editing replaces the whole step, so the link of Review, absent from this body, is empty
        // when it is read again at index 0.
        assertEquals("status: 200\nOK", call(host, "POST", "progressBar/step/edit/FS/1/bar1/1 '{\"name\":\"Shipped\",\"description\":\"last\"}'"));
        assertEquals("status: 200\n2", call(host, "GET", "progressBar/countStep/bar1"));
        // Removal names the step and its index, and the remaining step moves from index 1 to 0.
        assertEquals("status: 200\nOK", call(host, "DELETE", "progressBar/removeStep/FS/1/bar1/Draft/0"));
        assertEquals("status: 200\n[\"Shipped\"]", call(host, "GET", "progressBar/stepsNames/bar1"));
        assertEquals("status: 200\n{\"name\":\"Shipped\",\"link\":\"\",\"description\":\"last\"}", call(host, "GET", "step/setting/1/bar1/0"));
        assertTrue(bar().startsWith("<ac:parameter ac:name=\"steps\">Shipped</ac:parameter>"), bar());
        assertEquals("status: 200\n1", call(host, "POST", "progressBar/addStep/FS/1/bar1 '[{\"name\":\"Ship\"},{\"name\":\"Party\"}]'"));
        assertEquals("status: 200\n[\"Shipped\",\"Ship\",\"Party\"]", call(host, "GET", "progressBar/stepsNames/bar1"));
        assertEquals("status: 200\n{\"name\":\"Party\",\"link\":\"\",\"description\":\"\"}", call(host, "GET", "step/setting/1/bar1/2"));
    }

    /**
     * After every 403 refusal the counts show that nothing was written.
     */
    @Test
    void answers403WithoutEditRightAndThePermissionFollowsTheUser() {
        Host host = Host.start();
        host.run(PAGE);
        assertEquals("status: 200\ntrue", call(host, "GET", "user/permissions/1"));
        host.run("login bob");
        assertEquals("status: 200\nfalse", call(host, "GET", "user/permissions/1"));
        assertEquals("status: 403\nYou do not have permission to edit this page.", call(host, "POST", "progressBar/addStep/FS/1/bar1 '[{\"name\":\"X\"}]'"));
        assertEquals("status: 403\nYou do not have permission to edit this page.", call(host, "POST", "progressBar/step/edit/FS/1/bar1/0 '{\"name\":\"X\"}'"));
        host.run("login alice");
        assertEquals("status: 403\nThis progress bar does not belong to this page.", call(host, "POST", "progressBar/addStep/FS/1/bar2 '[{\"name\":\"X\"}]'"));
        assertEquals("status: 200\n0", call(host, "GET", "progressBar/countStep/bar1"));
        // page 11 ends with page 1's id; bob may edit page 1 but not see page 11
        host.run("space OT Other\n" + IntStream.range(2, 11).mapToObj(i -> "page OT P" + i + "\n").collect(Collectors.joining())
                + PAGE.substring(PAGE.indexOf("page FS Plan")).replace("FS Plan", "OT Secret") + "\ngrant bob EDIT FS");
        call(host, "POST", "progressBar/addStep/OT/11/bar11 '[{\"name\":\"Hidden\"}]'");
        host.run("login bob");
        // Reading the steps checks view rights on page 11, the page that bar11 was added on.
        assertEquals("status: 403\nYou do not have permission to view this page.", call(host, "GET", "progressBar/steps/bar11"));
        // Naming page 1, which this user may see and edit, does not help, for reads or writes
        // alike.
        assertEquals("status: 403\nThis progress bar does not belong to this page.", call(host, "GET", "step/setting/1/bar11/0"));
        assertEquals("status: 403\nThis progress bar does not belong to this page.", call(host, "POST", "progressBar/addStep/FS/1/bar11 '[{\"name\":\"X\"}]'"));
        assertEquals("status: 200\n1", call(host, "GET", "progressBar/countStep/bar11"));
        host.run("login alice");
        assertEquals("status: 200\nOK", call(host, "DELETE", "progressBar/removeStep/OT/11/bar11/Hidden/0"));
    }
}
