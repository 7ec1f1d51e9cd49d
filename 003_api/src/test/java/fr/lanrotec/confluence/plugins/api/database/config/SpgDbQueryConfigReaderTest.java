/*
 * Checks that a subclass of SpgDbQueryConfigReader loads the query catalogue of one database type
 * and returns each query's SQL, columns, parameters and subclass fields by name, or null when the
 * name or the catalogue is missing.
 */
package fr.lanrotec.confluence.plugins.api.database.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SpgDbQueryConfigReaderTest {

    /**
     * maxRows is filled only when a query gives one, and spaceCount leaves it null.
     */
    public static class DemoQueryConfig extends SpgDbQueryConfig {
        private static final long serialVersionUID = 1L;
        private Integer maxRows;

        public Integer getMaxRows() {
            return maxRows;
        }

        public void setMaxRows(Integer maxRows) {
            this.maxRows = maxRows;
        }
    }

    /**
     * Only the database type varies, so each test chooses which catalogue is read.
     */
    static class DemoQueryConfigReader extends SpgDbQueryConfigReader {
        DemoQueryConfigReader(String databaseType) {
            super("demo", databaseType, "requests", "request", DemoQueryConfig.class);
        }
    }

    /**
     * Flattening each item to name:type lets one list comparison check names, types and their
     * order.
     */
    private static List<String> items(List<ItemConfig> items) {
        return items.stream().map(i -> i.getName() + ":" + i.getType()).collect(Collectors.toList());
    }

    @Test
    void readsTheCatalogueOfTheDatabaseAndAnswersByName() {
        DemoQueryConfigReader reader = new DemoQueryConfigReader("H2");

        DemoQueryConfig pages = (DemoQueryConfig) reader.getQueryConfig("pagesOfSpace");
        assertEquals("SELECT CONTENTID, TITLE FROM CONTENT WHERE SPACEID = ? AND CONTENTTYPE = ?", pages.getQuery());
        assertEquals(50, pages.getMaxRows());
        assertEquals(List.of("CONTENTID:Long", "TITLE:String"), items(pages.getColumns()));
        assertEquals(List.of("spaceId:Long", "contentType:String"), items(pages.getParameters()));

        DemoQueryConfig count = (DemoQueryConfig) reader.getQueryConfig("spaceCount");
        assertEquals(List.of("SPACECOUNT:Long"), items(count.getColumns()));
        // A query without parameters gives null, not an empty list.
        assertNull(count.getParameters());
        assertNull(count.getMaxRows());

        assertNull(reader.getQueryConfig("unknown"));
        // no catalogue for this database type
        assertNull(new DemoQueryConfigReader("Oracle").getQueryConfig("pagesOfSpace"));
    }
}
