/*
 * Checks what installing the formatting macros plug-in does while the formatting-advanced plug-in
 * and its six AO_93F731 tables are present. OLD creates the tables, gives each one row
 * (PROGRESS_STEP two) and installs the old plug-in; COUNTS reads the row counts of the six
 * AO_79C616 tables. The install must disable the old plug-in and copy every row once, and a second
 * install must copy nothing more. If one old table is missing, no table is copied at all, while
 * the old plug-in is still disabled.
 */
package fr.lanrotec.confluence.formatting.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import standin.Host;

class SFAEventListenerTest {
    /**
     * Column type that table() puts after every column name.
     */
    static final String V = " varchar(255)";
    /** The old plug-in's six tables, each with rows, and the old plug-in itself. */
    static final String OLD = String.join("\n",
            table("BUTTON_PARAM", "MACRO_ID", "SPACE_KEY", "BG_COLOR", "FONT_SIZE", "ICON_NAME", "FONT_COLOR", "BOX_SHADOW"),
            table("NAV_GROUP", "PAGE_ID", "SPACE_KEY", "COLOR", "BORDER_COLOR", "TEXT_COLOR", "SELECT_COLOR", "NAV_TAB_NAME"),
            table("PANEL_ENTITY", "MACRO_ID", "SPACE_KEY", "BG_COLOR", "FONT_SIZE", "ICON_NAME", "FONT_COLOR"),
            table("PERCENTAGE_BAR", "ID_PERCENTAGE_MACRO", "PERCENTAGE_COLOR", "PERCENTAGE", "PERCENTAGE_DESCRIPTION", "WIDTH_BAR", "PERCENTAGE_FONT_SIZE"),
            table("PROGRESS_BAR", "ID_MACRO", "COLOR", "CURRENT_STEP"),
            table("PROGRESS_STEP", "ID_BAR", "ID_STEP", "NAME", "LINK", "DESCRIPTION"),
            "sql \"insert into AO_93F731_BUTTON_PARAM values (1, 'buttonmcroGo', 'FS', '#f00', '18', 'icon-sp-star', '#fff', 'true')\"",
            "sql \"insert into AO_93F731_NAV_GROUP values (1, '7', 'FS', 'blue', 'gray', 'white', 'red', 'Tabs')\"",
            "sql \"insert into AO_93F731_PANEL_ENTITY values (1, 'panelmacroNote', 'FS', 'yellow', '14', 'icon-sp-info', 'black')\"",
            "sql \"insert into AO_93F731_PERCENTAGE_BAR values (1, 'pct7', 'green', '40', 'Half', '80', '12')\"",
            "sql \"insert into AO_93F731_PROGRESS_BAR values (1, 'bar7', 'blue', '1')\"",
            "sql \"insert into AO_93F731_PROGRESS_STEP values (1, 'bar7', '0', 'Draft', '', 'a'), (2, 'bar7', '1', 'Review', '', 'b')\"",
            "install fr.lanrotec.confluence.plugins.formatting-advanced.macros");
    /**
     * Six counts in one row, C1 to C6, in the order BUTTON_PARAM, NAV_GROUP, PANEL_ENTITY,
     * PERCENTAGE_BAR, PROGRESS_BAR, PROGRESS_STEP; the one-row values table only gives the select
     * a row to run on.
     */
    static final String COUNTS = "sql \"select (select count(*) from AO_79C616_BUTTON_PARAM), (select count(*) from AO_79C616_NAV_GROUP),"
            + " (select count(*) from AO_79C616_PANEL_ENTITY), (select count(*) from AO_79C616_PERCENTAGE_BAR),"
            + " (select count(*) from AO_79C616_PROGRESS_BAR), (select count(*) from AO_79C616_PROGRESS_STEP) from (values(0))\"";

    /**
     * Builds a create-table command with an integer ID key and each column as varchar(255); for
     * example table("PROGRESS_BAR", "ID_MACRO", "COLOR", "CURRENT_STEP") gives create table
     * AO_93F731_PROGRESS_BAR (ID integer primary key, ID_MACRO varchar(255), COLOR varchar(255),
     * CURRENT_STEP varchar(255)).
     */
    static String table(String name, String... columns) {
        return "sql \"create table AO_93F731_" + name + " (ID integer primary key, " + String.join(V + ", ", columns) + V + ")\"";
    }

    @Test
    void installDisablesTheOldPluginAndCopiesItsRowsOnce() {
        Host host = Host.start();
        host.run(OLD);
        assertTrue(host.run("plugins").contains("formatting-advanced.macros enabled"));
        host.run("install fr.lanrotec.confluence.plugins.formatting.macros");
        assertTrue(host.run("plugins").contains("formatting-advanced.macros disabled"));
        // Every value is copied as text, unchanged, colours included with their '#'.
        assertEquals("MACRO_ID | SPACE_KEY | BG_COLOR | FONT_SIZE | ICON_NAME | FONT_COLOR | BOX_SHADOW\nbuttonmcroGo | FS | #f00 | 18 | icon-sp-star | #fff | true",
                host.run("sql \"select MACRO_ID, SPACE_KEY, BG_COLOR, FONT_SIZE, ICON_NAME, FONT_COLOR, BOX_SHADOW from AO_79C616_BUTTON_PARAM\"").trim());
        assertEquals("ID_BAR | ID_STEP | NAME\nbar7 | 0 | Draft\nbar7 | 1 | Review",
                host.run("sql \"select ID_BAR, ID_STEP, NAME from AO_79C616_PROGRESS_STEP order by ID_STEP\"").trim());
        assertEquals("C1 | C2 | C3 | C4 | C5 | C6\n1 | 1 | 1 | 1 | 1 | 2", host.run(COUNTS).trim());
        // Installing again must not copy the rows a second time.
        host.run("install fr.lanrotec.confluence.plugins.formatting.macros");
        assertEquals("C1 | C2 | C3 | C4 | C5 | C6\n1 | 1 | 1 | 1 | 1 | 2", host.run(COUNTS).trim());
    }

    @Test
    void copiesNothingWhenAnOldTableIsMissing() {
        Host host = Host.start();
        // Only PROGRESS_STEP is dropped, yet the counts below show that nothing was copied from
        // the five tables that remain either.
        host.run(OLD + "\nsql \"drop table AO_93F731_PROGRESS_STEP\"\ninstall fr.lanrotec.confluence.plugins.formatting.macros");
        assertTrue(host.run("plugins").contains("formatting-advanced.macros disabled"));
        assertEquals("C1 | C2 | C3 | C4 | C5 | C6\n0 | 0 | 0 | 0 | 0 | 0", host.run(COUNTS).trim());
    }
}
