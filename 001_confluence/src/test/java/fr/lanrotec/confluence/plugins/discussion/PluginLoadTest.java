package fr.lanrotec.confluence.plugins.discussion;

import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginLoadTest {

    @Test
    void bothPluginsLoadAndTheirMacrosAskForALicence() {
        Host host = Host.start();
        String plugins = host.line("plugins");
        assertTrue(plugins.contains("fr.lanrotec.confluence.plugins.discussion enabled"), plugins);
        assertTrue(plugins.contains("fr.lanrotec.confluence.plugins.formatting.macros enabled"), plugins);
        assertTrue(plugins.contains("discussion-summary") && plugins.contains("discussionPluginInstallEvent")
                && plugins.contains("sp-footnote") && plugins.contains("SFAEventListener"), plugins);
        assertEquals(9L, host.sql().value("select count(*) from INFORMATION_SCHEMA.TABLES"
                + " where TABLE_NAME like 'AO\\_0FD6DB\\_%' escape '\\' or TABLE_NAME like 'AO\\_79C616\\_%' escape '\\'"));
        // the discussion install listener ran at load
        assertEquals("true", host.sql().value("select VALUE from AO_0FD6DB_DISCUSSION_METADATA where KEY = 'hide_button_discussion'"));

        String out = host.run(String.join("\n",
                "user ann \"Ann Lee\" ann@example.com",
                "login ann",
                "space DS \"Discussions\"",
                "page DS Home",
                "macro discussion-summary DS:Home",
                "macro sp-footnote DS:Home data=a note=b"));
        assertTrue(out.contains("discussion-license-error") && out.contains("formatting-license-error"), out);
        assertEquals(2, out.split("<strong>No licence found</strong>", -1).length - 1, out);
        assertEquals(2, out.split("This app needs a licence.", -1).length - 1, out);
    }
}
