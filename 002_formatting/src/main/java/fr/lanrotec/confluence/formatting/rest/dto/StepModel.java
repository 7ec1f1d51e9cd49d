package fr.lanrotec.confluence.formatting.rest.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Response body for the settings of one progress bar step.
 */
@JsonAutoDetect
@XmlRootElement
public class StepModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("name")
    private String name;

    @JsonProperty("link")
    private String link;

    @JsonProperty("description")
    private String description;

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param link The link
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @param description The description
     */
    public void setDescription(String description) {
        this.description = description;
    }
}
