/* Part of the host stand-in (stubs/): the runner's host-data commands on a script like a new user's. */
package standin;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HostCommandsTest {
    @Test
    void commandsKeepTheDataInTheHostTablesAndPublishTheHostEvents() {
        Host host = Host.start();
        List<String> events = new ArrayList<>();
        host.service(EventPublisher.class).register(new Object() {
            @EventListener
            public void on(ConfluenceEvent event) {
                events.add(event.getClass().getSimpleName());
            }
        });
        String out = host.run(String.join("\n",
                "user ann \"Ann Lee\" ann@example.com admin",
                "user bob \"Bob Ray\" bob@example.com",
                "login ann",
                "space DS \"Docs\"",
                "page DS \"Parent\" labels=top body=\"<p>parent</p>\"",
                "page DS Child parent=DS:Parent labels=a,b body=\"<p>child</p>\"",
                "comment DS:Child \"Nice\"",
                "bandana DS discussionIndexPageId <long>1</long>",
                "page NOPE \"Lost\"",
                "sql \"select c.TITLE, c.PARENTID, b.BODY from CONTENT c join BODYCONTENT b on b.CONTENTID = c.CONTENTID\"",
                "page DS Other",
                "move DS:Child DS:Other",
                "edit 2 title=Renamed",
                "uncomment 3",
                "trash 1",
                "sql \"select CONTENTID, TITLE, PARENTID, VERSION, CONTENT_STATUS from CONTENT\"",
                "removespace DS",
                "sql \"select count(*) from CONTENT\""));
        assertEquals(String.join("\n", "user ann (admin)", "user bob", "logged in as ann", "space DS (id 1)", "1", "2", "3",
                "DS discussionIndexPageId = <long>1</long>", "error: no space NOPE",
                "TITLE | PARENTID | BODY", "Parent | null | <p>parent</p>", "Child | 1 | <p>child</p>", "null | null | Nice",
                "4", "moved 2 under 4", "page 2 version 2", "removed comment 3", "trashed 1",
                "CONTENTID | TITLE | PARENTID | VERSION | CONTENT_STATUS", "1 | Parent | null | 1 | deleted", "2 | Renamed | 4 | 2 | current",
                "4 | Other | null | 1 | current", "removed space DS", "C1", "0", ""), out);
        assertEquals(List.of("CommentCreateEvent", "PageMoveEvent", "PageUpdateEvent", "CommentRemoveEvent", "PageTrashedEvent",
                "SpaceRemoveEvent"), events);
    }
}
