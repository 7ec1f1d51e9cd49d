/*
 * Calls the plug-in's REST resources under /rest/discussion/1.0 through the host's rest command
 * and compares the status line and body. Before each test, DATA builds DS with categories News (id
 * 1) and Tips (id 2), each holding a discussion under its page, plus the uncategorized Lunch.
 * NEWS, TIPS and DEFAULT hold the exact JSON expected for each category; DEFAULT is Undefined with
 * id -1.
 */
package fr.lanrotec.confluence.plugins.discussion.rest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscussionRestResourcesTest {
    /** Space DS: categories News and Tips with a discussion each, one uncategorized; user labels export, pdf, keys, food. */
    private static final String DATA = String.join("\n",
            "user alice \"Alice A\" alice@example.com admin", "login alice", "space DS Discussions",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=News categoryColor=00aa00 categoryManagers=alice",
            "action /plugins/discussion/adddiscussioncategory key=DS categoryName=Tips categoryColor=0000aa categoryManagers=alice",
            "blueprint discussion-blueprint DS Export questionChecked=true labels=\"export pdf\" category=News moveUnderAssociatedPage=on",
            "blueprint discussion-blueprint DS Shortcuts labels=keys category=Tips moveUnderAssociatedPage=on",
            "blueprint discussion-blueprint DS Lunch labels=food");
    /**
     * Query parameters follow the path after a space.
     */
    private static final String REST = "rest GET /rest/discussion/1.0";
    private static final String NEWS = "{\"name\":\"News\",\"color\":\"00aa00\",\"label\":\"news\",\"id\":1}";
    private static final String TIPS = "{\"name\":\"Tips\",\"color\":\"0000aa\",\"label\":\"tips\",\"id\":2}";
    private static final String DEFAULT = "{\"name\":\"Undefined\",\"color\":\"CCCCCC\",\"label\":\"uncategorized-discussion\",\"id\":-1}";

    private Host host;

    @BeforeEach
    void start() {
        host = Host.start();
        host.run(DATA);
    }

    @Test
    void categoriesOfASpaceWithTheDefaultOneOnAll() {
        // Stored categories come in id order; all=true adds the default one at the end.
        assertEquals("status: 200\n[" + NEWS + "," + TIPS + "]", host.line(REST + "/categories/DS"));
        assertEquals("status: 200\n[" + NEWS + "," + TIPS + "," + DEFAULT + "]", host.line(REST + "/categories/DS?all=true"));
    }

    @Test
    void anUnusedCategoryWhosePageIsNoCategoryPageIsLeftOut() {
        // Ideas is a category with no discussions, and "page DS Ideas" makes an ordinary page with
        // its title.
        host.run("action /plugins/discussion/adddiscussioncategory key=DS categoryName=Ideas categoryColor=abc categoryManagers=alice"
                + "\npage DS Ideas");
        assertFalse(host.line(REST + "/categories/DS").contains("Ideas"));
        // The default category is returned even though "Undefined" does not contain "idea", while
        // Ideas is left out.
        assertEquals("status: 200\n[" + DEFAULT + "]", host.line(REST + "/categories/all spaceKey=DS query=idea"));
    }

    @Test
    void checkOfACategoryPageTitle() {
        String check = REST + "/categories/checkDiscussionCategory spacekey=DS newCategoryLabel=";
        // An unused title and the title of an existing category page both pass; the title of the
        // discussion page Lunch is refused.
        assertEquals("status: 200\nsuccess", host.line(check + "Free"));
        assertEquals("status: 200\nsuccess", host.line(check + "News"));
        assertEquals("status: 200\nerror", host.line(check + "Lunch"));
    }

    @Test
    void categoriesByAPartOfTheirNameInAnyCase() {
        // "EW" matches News regardless of case but not Tips; the default category is still
        // appended.
        assertEquals("status: 200\n[" + NEWS + "," + DEFAULT + "]", host.line(REST + "/categories/all spaceKey=DS query=EW"));
    }

    @Test
    void labelsOfTheSpaceDiscussionsWithoutCategoryLabels() {
        // Both endpoints list the user labels of the discussions, each with the same name and
        // display title.
        for (String path : new String[] {"/labels/DS", "/labels/discussionlabels/DS"}) {
            String labels = host.line(REST + path);
            for (String label : new String[] {"export", "pdf", "keys", "food"}) {
                assertTrue(labels.contains("\"name\":\"" + label + "\",\"Label display title\":\"" + label + "\""), labels);
            }
            // Category labels and uncategorized-discussion are never listed.
            assertFalse(labels.contains("discussion-news") || labels.contains("discussion-tips")
                    || labels.contains("uncategorized-discussion"), labels);
        }
        // The endpoints differ only in discussion-blueprint, which only /labels lists.
        assertTrue(host.line(REST + "/labels/DS").contains("\"name\":\"discussion-blueprint\""));
        assertFalse(host.line(REST + "/labels/discussionlabels/DS").contains("\"name\":\"discussion-blueprint\""));
        host.run("space EMPTY Empty");
        // A space with no discussions gives an empty array from both.
        assertEquals("status: 200\n[]", host.line(REST + "/labels/EMPTY"));
        assertEquals("status: 200\n[]", host.line(REST + "/labels/discussionlabels/EMPTY"));
    }
}
