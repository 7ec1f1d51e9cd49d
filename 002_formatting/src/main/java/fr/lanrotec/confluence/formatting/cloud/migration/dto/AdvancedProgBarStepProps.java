package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import java.io.Serializable;

/**
 * JSON form of one step of a progress bar. Gson writes the fields, so their names are the JSON keys.
 */
public class AdvancedProgBarStepProps implements Serializable {

    private static final long serialVersionUID = 1L;
    private String idMacro;
    private int idStep;
    private String name;
    private String link;
    private String description;

    public void setIdMacro(String idMacro) {
        this.idMacro = idMacro;
    }

    public void setIdStep(int idStep) {
        this.idStep = idStep;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
