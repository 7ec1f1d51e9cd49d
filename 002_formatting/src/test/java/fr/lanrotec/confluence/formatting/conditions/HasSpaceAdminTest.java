/*
 * Checks the formatting-space-admin condition on space FS for two users set up by the admin: the
 * one granted only EDIT gets false and the one granted ADMINISTER gets true, each checked right
 * after logging in as that user.
 */
package fr.lanrotec.confluence.formatting.conditions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import standin.Host;

class HasSpaceAdminTest {
    @Test
    void trueForTheSpaceAdminOnly() {
        Host host = Host.start();
        host.run(String.join("\n", "user alice \"Alice Martin\" alice@example.com admin", "user bob \"Bob Ray\" bob@example.com",
                "user carol \"Carol C\" carol@example.com", "login alice", "space FS Formatting", "grant bob EDIT FS", "grant carol ADMINISTER FS"));
        assertEquals("logged in as bob\nfalse\nlogged in as carol\ntrue\n", host.run("login bob\ncondition formatting-space-admin FS\n"
                + "login carol\ncondition formatting-space-admin FS"));
    }
}
