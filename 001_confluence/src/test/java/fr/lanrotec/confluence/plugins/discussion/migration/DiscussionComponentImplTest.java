/*
 * Runs the plug-in's cloud-migration export over one or two spaces and checks the JSON it sends as
 * app data discussionMigration: index pages, categories and their pages, statistics, discussions
 * and contributors. The host's migrate command prints a key line and then the JSON, which tests
 * parse with Jackson after the first newline. Users appear as account-N (alice is account-1, bob
 * account-2) and DS pages as page-N, computed by cloudPage. Each test starts its own Host from
 * DATA.
 */
package fr.lanrotec.confluence.plugins.discussion.migration;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.plugin.PluginAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;
import standin.LoadedPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionComponentImplTest {
    /** DS: categories Support (with its page) and Ideas (none yet), alice's question answered by bob and carol, bob's Support
     * discussion; QA: one discussion of carol's. */
    private static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS \"Team space\"", "space QA Questions", "grant bob EDIT DS", "grant carol EDIT DS", "grant carol EDIT QA",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=Support categoryColor=336699 categoryManagers=bob",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=Ideas categoryColor=aa0000 categoryManagers=",
            "blueprint discussion-blueprint DS \"How do I export?\" questionChecked=true content=\"Where?\"",
            "login bob", "blueprint discussion-blueprint DS \"Printer jam\" category=Support moveUnderAssociatedPage=on",
            "comment \"DS:How do I export?\" \"Use the export menu.\"",
            "login carol", "comment \"DS:How do I export?\" \"Or the PDF button.\"", "blueprint discussion-blueprint QA \"Elsewhere\"",
            "login alice");

    private Host host;

    /** The cloud id the gateway gives a page of DS: DS's pages are numbered in id order. */
    private String cloudPage(String page) {
        // N is the count of DS pages whose id is at most this page's, comments excluded by
        // CONTENTTYPE: the third page created in DS gives "page-3".
        return "page-" + host.sql().value("select count(*) from CONTENT c join SPACES s on s.SPACEID = c.SPACEID"
                + " where c.CONTENTTYPE = 'PAGE' and s.SPACEKEY = 'DS' and c.CONTENTID <= ?", HostCommands.page(page).getId());
    }

    @Test
    void exportOfOneSpaceFollowsItsIndexCategoriesDiscussionsAndStatistics() throws Exception {
        host = Host.start();
        host.run(DATA);
        long question = HostCommands.page("DS:How do I export?").getId();
        // Accepts the latest comment on the question, the one with the largest id among content
        // whose PAGEID is the question.
        host.line("action /plugins/discussion/acceptanswer pageId=" + question + " commentId="
                + host.sql().value("select max(CONTENTID) from CONTENT where PAGEID = ?", question));
        String out = host.line("migrate fr.lanrotec.confluence.plugins.discussion DS");
        assertTrue(out.startsWith("app data discussionMigration:\n"), out);
        JsonNode data = new ObjectMapper().readTree(out.substring(out.indexOf('\n') + 1));

        // Only DS is migrated, so there is one index page: title, creator alice and cloud id.
        JsonNode index = data.get("index").get(0);
        assertEquals(1, data.get("index").size());
        assertEquals("Discussions|account-1|" + cloudPage("DS:Discussions"),
                index.get("IndexName").asText() + "|" + index.get("UserID").asText() + "|" + index.get("IndexId").asText());

        String support = cloudPage("DS:Support");
        // Ideas has no page, so Support is the only exported category.
        assertEquals(1, data.get("categories").size());
        JsonNode category = data.get("categories").get(0);
        assertEquals(support, category.get("id").asText());
        assertEquals("account-1", category.get("UserIDSpace").asText());
        // bob becomes account-2 among the managers, the colour gets a leading '#', and the
        // category link is empty.
        assertEquals("{\"space_key\":\"DS\",\"Title\":\"Support\",\"Managers\":[\"account-2\"],\"Category_link\":\"\",\"Color\":\"#336699\","
                + "\"Category_id\":\"" + support + "\"}", category.get("value").toString());
        // a category with no page yet is only listed among the categories' pages, with an empty id
        Map<String, String> pages = new HashMap<>();
        // The categories_pages list maps each category's title to its page id; Ideas gets an empty
        // id.
        data.get("categories_pages").get(0).get("value").forEach(c -> pages.put(c.get("Title").asText(), c.get("Category_id").asText()));
        assertEquals(Map.of("Support", support, "Ideas", ""), pages);

        // DS counts two discussions, the question and "Printer jam"; the QA discussion is not
        // exported.
        assertEquals("[{\"space_key\":\"DS\",\"UserID\":\"account-1\",\"value\":{\"discussion_number\":2}}]", data.get("statistic").toString());
        Map<String, JsonNode> discussions = new HashMap<>();
        data.get("discussions").forEach(d -> discussions.put(d.get("id").asText(), d.get("value")));
        assertEquals(2, discussions.size());
        JsonNode asked = discussions.get(cloudPage("DS:How do I export?"));
        // The accepted answer gives status Resolved; alice is the creator and the question has two
        // replies.
        assertEquals("Resolved|account-1|2", asked.get("status").get("summary").asText() + "|" + asked.get("creator_key").asText() + "|"
                + asked.get("replies_number").asInt());
        JsonNode jam = discussions.get(cloudPage("DS:Printer jam"));
        // bob's discussion is NEW, and its category is Support's cloud page id.
        assertEquals("NEW|account-2|" + support, jam.get("status").get("summary").asText() + "|" + jam.get("creator_key").asText() + "|"
                + jam.get("category").asText());
    }

    @Test
    void exportGoesOnPastAnAnonymousCommentASpaceWithoutCreatorAndUnmappedComments() throws Exception {
        host = Host.start();
        // A comment is added while logged out, QA gets a category, and QA's creator is set to
        // null.
        host.run(DATA + "\nlogout\ncomment \"DS:How do I export?\" \"Anonymous hint.\"\nlogin alice"
                + "\naction /plugins/discussion/adddiscussioncategory key=QA categoryName=Help categoryColor=00aa00 categoryManagers="
                + "\nsql \"update SPACES set CREATOR = null where SPACEKEY = 'QA'\"");
        String out = host.line("migrate fr.lanrotec.confluence.plugins.discussion DS QA");
        assertTrue(out.startsWith("app data discussionMigration:\n"), out);
        JsonNode data = new ObjectMapper().readTree(out.substring(out.indexOf('\n') + 1));
        // The anonymous commenter is exported with contributor_key discussionApp.
        assertTrue(data.get("createDiscussionContributors").toString().contains("\"contributor_key\":\"discussionApp\""), out);
        // Both spaces together give three discussions.
        assertEquals(3, data.get("discussions").size());
        // a transfer that maps no comment
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway(List.of("DS"), Map.of());
        ((LoadedPlugin) host.service(PluginAccessor.class).getPlugin("fr.lanrotec.confluence.plugins.discussion")).context()
                .getBean(DiscussionComponentImpl.class).onStartAppMigration(gateway, "transfer-x", new MigrationDetailsV1("transfer-x"));
        // Called directly on the plug-in's bean with a gateway that maps no comments, the export
        // still completes and writes replies_number as an empty array.
        assertTrue(gateway.appData().get("discussionMigration").toString().contains("\"replies_number\":[]"));
    }

    @Test
    void onlyTheAcceptedCommentsCountAsUseful() throws Exception {
        host = Host.start();
        // comments 9 to 14 on another page, then alice's comment 15 on the question, whose id holds bob's 5
        host.run(DATA + "\ncomment \"DS:Printer jam\" more".repeat(6) + "\ncomment \"DS:How do I export?\" \"Thanks.\""
                + "\naction /plugins/discussion/acceptanswer pageId=1 commentId=15");
        // The acceptance of comment 15 made just before this export is the only accepted comment
        // on the question.
        String out = host.line("migrate fr.lanrotec.confluence.plugins.discussion DS");
        JsonNode data = new ObjectMapper().readTree(out.substring(out.indexOf('\n') + 1));
        Map<String, JsonNode> contributors = new HashMap<>();
        // Keeps only the contributors of the question page.
        data.get("createDiscussionContributors").forEach(d -> d.get("value").forEach(c -> {
            if (d.get("id").asText().equals(cloudPage("DS:How do I export?"))) {
                contributors.put(c.get("contributor_key").asText(), c);
            }
        }));
        // alice's accepted comment 15 counts as one useful answer.
        assertEquals(1, contributors.get("account-1").get("useful_number").asInt());
        // bob's comment 5 is not accepted, so "15" among the accepted ids gives him no
        // useful_number.
        assertNull(contributors.get("account-2").get("useful_number"), contributors.toString());
    }
}
