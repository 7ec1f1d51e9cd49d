package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import java.io.Serializable;

/**
 * JSON form of one footnote of a page: its "data" parameter as title and its "note" parameter as
 * description. Gson writes the fields, so their names are the JSON keys.
 */
public class FootnoteProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    private String title;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
