package fr.lanrotec.confluence.formatting.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * One step of an advanced progress bar, read by the bar's template and sent to and from the REST
 * resource. Every value starts empty.
 */
@JsonAutoDetect
@XmlRootElement
public class ProgressStepModel {

    @JsonProperty
    public String idBar = "";
    @JsonProperty
    public String idStep = "";
    @JsonProperty
    public String name = "";
    @JsonProperty
    public String link = "";
    @JsonProperty
    public String description = "";

    public void setIdBar(String idBar) {
        this.idBar = idBar;
    }

    public String getIdStep() {
        return idStep;
    }

    public void setIdStep(String idStep) {
        this.idStep = idStep;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
