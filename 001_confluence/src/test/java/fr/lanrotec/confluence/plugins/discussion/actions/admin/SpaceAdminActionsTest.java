/*
 * Tests the space administration actions for discussion categories: the admin page, adding and
 * editing categories, notifications, managers, page size and the reorganize flow. Each test starts
 * a new Host with alice as admin of DS and checks command output and category rows. ADD builds an
 * add-category line with every field but the name already filled in. A test appends the name, and
 * sometimes an extra argument, to probe each numbered validation error.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.HostCommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SpaceAdminActionsTest {
    /** alice administers DS and asks a question; bob may edit, carol may only view. */
    private static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com", "user bob \"Bob B\" bob@example.com", "user carol \"Carol C\" carol@example.com",
            "login alice", "space DS Discussions", "grant bob EDIT DS", "grant carol VIEW DS",
            "blueprint discussion-blueprint DS \"How to deploy?\" questionChecked=true labels=ops",
            "blueprint discussion-blueprint DS \"Coffee machine\" labels=office");
    private static final String A = "action /plugins/discussion/";
    /**
     * categoryName comes last so a caller can append the name, and optionally further arguments,
     * after it.
     */
    private static final String ADD = A + "adddiscussioncategory key=DS categoryColor=00aa00 categoryManagers=bob categoryNotification=on categoryName=";

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run(DATA);
    }

    private String admin() {
        return host.line(A + "admindiscussion key=DS");
    }

    @Test
    void adminPageAndCategoryForms() {
        String page = admin();
        // A fresh space shows the input form, a list size of 10 and no category.
        assertTrue(page.startsWith("result: input") && page.contains("lists: 10") && page.contains("no category yet"), page);
        assertTrue(host.line(ADD + "News").startsWith("result: success"));
        // The label is derived from the name, so "News" is stored as "news".
        assertEquals("news", host.sql().value("select LABEL from AO_0FD6DB_DISCUSSION_CATEGORY where NAME = 'News'"));
        // A name that differs only by case from an existing one is rejected with Error 1.
        assertTrue(host.line(ADD + "news").contains("Error 1:"));
        // This appends a second categoryColor with the invalid value zz, and the test expects
        // Error 2.
        assertTrue(host.line(ADD + "Other categoryColor=zz").contains("Error 2:"));
        // An empty name gives Error 3, and a name containing # gives Error 5.
        assertTrue(host.line(ADD + "\"\"").contains("Error 3:"));
        assertTrue(host.line(ADD + "\"A#B\"").contains("Error 5:"));

        host.line(A + "editdiscussioncategory key=DS categoryId=1 newCategoryName=\"Big News\" newCategoryColor=00aa00 newCategoryManagers=carol");
        // After renaming, the label becomes big-news and the new manager carol is added to bob.
        // The edit line sends no notification value, and the row shows off.
        assertTrue(admin().contains("<td>1</td><td>Big News</td><td>big-news</td><td>00aa00</td><td>bob,carol</td><td>off</td>"), admin());
        host.line(A + "addcategorynotification spaceKey=DS categoryId=1 newNotification=on");
        assertTrue(admin().contains("<td>on</td>") && admin().contains("all categories: on"), admin());
        host.line(A + "editallcategoriesnotification spaceKey=DS newNotification=off");
        host.line(A + "deletecategorymanager spaceKey=DS categoryId=1 managerToRemove=bob");
        host.line(A + "editpagesize key=DS pageSize=1");
        page = admin();
        // The expected page shows bob removed, notifications off for all categories and a list
        // size of 1.
        assertTrue(page.contains("<td>carol</td><td>off</td>") && page.contains("all categories: off") && page.contains("lists: 1<"), page);
        String filter = host.line(A + "filterdiscussions key=DS");
        assertTrue(filter.startsWith("result: success") && filter.contains("name=\"key\" value=\"DS\""), filter);

        host.line("login carol");
        for (String action : new String[] {"admindiscussion key=DS", "filterdiscussions key=DS", "editpagesize key=DS pageSize=5",
                "editallcategoriesnotification spaceKey=DS newNotification=on"}) {
            // carol only has VIEW on DS, so each admin-only action answers notpermitted.
            assertTrue(host.line(A + action).startsWith("result: notpermitted"), action);
        }
        assertTrue(admin().contains("administer the space"));
    }

    @Test
    void categoryOfAnotherSpaceStaysAsItIs() {
        // carol creates space OT and its category Secret, which is expected to get id 1. alice
        // then targets categoryId=1 while naming space DS.
        host.run(String.join("\n", "login carol", "space OT Other", ADD.replace("key=DS", "key=OT") + "Secret", "login alice"));
        host.run(String.join("\n", A + "addcategorynotification spaceKey=DS categoryId=1 newNotification=off",
                A + "deletecategorymanager spaceKey=DS categoryId=1 managerToRemove=bob",
                A + "editdiscussioncategory key=DS categoryId=1 newCategoryName=Mine newCategoryColor=ff0000",
                A + "removediscussioncategory key=DS categoryId=1"));
        // None of the four DS-keyed actions may touch the OT category, so all of its fields keep
        // their original values.
        assertEquals("OT Secret 00aa00 bob on",
                host.sql().value("select SPACE_KEY || ' ' || NAME || ' ' || COLOR || ' ' || MANAGERS || ' ' || NOTIFICATION from AO_0FD6DB_DISCUSSION_CATEGORY"));
    }

    @Test
    void reorganizeIntoANewCategoryThenRemoveIt() {
        long question = HostCommands.page("DS:How to deploy?").getId();
        long coffee = HostCommands.page("DS:Coffee machine").getId();
        host.line(ADD + "News");
        host.line(A + "changediscussioncategory pageId=" + question + " spacekey=DS newCategoryLabel=News moveCheckbox=true");
        // Listing categories 1 and -1 returns the question filed under News and the uncategorized
        // coffee page, shown as Undefined with colour #AFAFAF.
        String rows = host.line(A + "getdiscussionstoreorganize key=DS listCategories=1,-1 listLabels= listCategoriesByName=News");
        assertTrue(rows.contains("name=\"key\" value=\"DS\"") && rows.contains("<td>" + question + "</td><td>How to deploy?</td><td>News</td><td>00aa00</td>")
                && rows.contains("<td>" + coffee + "</td><td>Coffee machine</td><td>Undefined</td><td>#AFAFAF</td>"), rows);
        rows = host.line(A + "getdiscussionstoreorganize key=DS listCategories= listLabels=office");
        assertTrue(rows.contains("Coffee machine") && !rows.contains("How to deploy?"), rows);

        String ids = question + "," + coffee;
        String chosen = host.line(A + "reorganizediscussions key=DS discussionID=" + ids);
        assertTrue(chosen.contains("chosen: " + ids + " ") && chosen.contains("name=\"key\" value=\"DS\""), chosen);
        // Without a key or selected ids, the reorganize action falls back to the input result.
        assertTrue(host.line(A + "reorganizediscussions").startsWith("result: input"));
        // The save line is completed with the choice of an existing category or a new one, plus
        // the matching fields.
        String save = A + "savereorganizeddiscussions key=DS searchIDs=" + ids + " moveCheckbox=on categoryChecked=";
        // Choosing an existing category with no id gives Error 5.
        assertTrue(host.line(save + "existingCategoryChecked categorieToChange=").contains("Error 5:"));
        assertTrue(host.line(save + "createNewCategory categoryName=Tips categoryColor=0000aa categoryManagers=carol").startsWith("result: success"));
        assertEquals("Tips", HostCommands.page("DS:Coffee machine").getParent().getTitle());
        // Creating Tips a second time gives Error 7, because the first call already made it.
        assertTrue(host.line(save + "createNewCategory categoryName=Tips categoryColor=0000aa categoryManagers=carol").contains("Error 7:"));
        host.line(save + "existingCategoryChecked categorieToChange=1");
        assertEquals("News", HostCommands.page("DS:Coffee machine").getParent().getTitle());

        // Only the coffee page is moved to category 2 (Tips), so removing Tips leaves it with a
        // null category under the Unclassified parent.
        host.line(save.replace(ids, String.valueOf(coffee)) + "existingCategoryChecked categorieToChange=2");
        host.line(A + "removediscussioncategory key=DS categoryId=2");
        assertEquals(1L, host.sql().value("select count(*) from AO_0FD6DB_DISCUSSION_CATEGORY"));
        assertEquals(null, host.sql().value("select CATEGORY_ID from AO_0FD6DB_DISCUSSION where PAGE_ID = ?", coffee));
        assertEquals("Unclassified", HostCommands.page("DS:Coffee machine").getParent().getTitle());

        long unclassified = HostCommands.page("DS:Unclassified").getId();
        host.line("sql \"insert into CONTENT_PERM (CONTENTID, CP_TYPE, USERNAME) values (" + unclassified + ", 'View', 'alice')\"");
        assertTrue(((Number) host.sql().value("select count(*) from CONTENT_PERM where CONTENTID in (?, ?)", question, coffee)).intValue() > 0);
        host.line(A + "removediscussionsrestriction removeRestriction=true");
        // After the removal action, no CONTENT_PERM rows remain for the two discussions or for the
        // Unclassified page.
        assertEquals(0L, host.sql().value("select count(*) from CONTENT_PERM where CONTENTID in (?, ?, ?)", question, coffee, unclassified));
    }
}
