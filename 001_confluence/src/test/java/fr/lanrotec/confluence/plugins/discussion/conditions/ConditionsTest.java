/*
 * Evaluates the create-discussion and discussion-button conditions for DS. The expected output
 * shows the first false, the button true while alice is logged in, and the button false after
 * logout.
 */
package fr.lanrotec.confluence.plugins.discussion.conditions;

import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConditionsTest {

    @Test
    void blueprintItemNeedsALicenceAndTheButtonALoggedInUser() {
        Host host = Host.start();
        String out = host.run(String.join("\n", "user alice \"Alice A\" alice@example.com", "login alice", "space DS Discussions",
                "condition create-discussion DS", "condition discussion-button DS", "logout", "condition discussion-button DS"));
        assertEquals("user alice\nlogged in as alice\nspace DS (id 1)\nfalse\ntrue\nlogged out\nfalse\n", out);
    }
}
