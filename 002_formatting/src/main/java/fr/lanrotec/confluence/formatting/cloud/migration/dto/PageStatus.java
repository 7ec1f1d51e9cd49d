package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Root of the uploaded migration data: {"key": .., "value": [one entry per page]}. Gson writes the
 * fields, so their names are the JSON keys.
 */
public class PageStatus implements Serializable {

    private static final long serialVersionUID = 1L;
    private String key;
    private List<PageProperties> value;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(List<PageProperties> value) {
        this.value = value;
    }
}
