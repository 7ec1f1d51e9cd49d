package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import java.io.Serializable;

/**
 * JSON form of a page's status: the status value and the full name of the user. Gson writes the
 * fields, so their names are the JSON keys.
 */
public class StatusProperties implements Serializable {

    private static final long serialVersionUID = 1L;
    private String status;
    private String user;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
