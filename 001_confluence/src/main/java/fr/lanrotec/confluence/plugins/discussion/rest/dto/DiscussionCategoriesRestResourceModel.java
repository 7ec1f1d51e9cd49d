package fr.lanrotec.confluence.plugins.discussion.rest.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One category as the categories REST resource returns it. Serialized by both JAXB and Jackson;
 * id -1 stands for the default "uncategorized" category.
 */
@XmlRootElement(name = "categories")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiscussionCategoriesRestResourceModel {

    @XmlElement(name = "name")
    @JsonProperty("name")
    private String name;

    /**
     * Hexadecimal colour without the leading '#'.
     */
    @XmlElement(name = "color")
    @JsonProperty("color")
    private String color;

    @XmlElement(name = "label")
    @JsonProperty("label")
    private String label;

    @XmlElement(name = "id")
    @JsonProperty("id")
    private int id;

    public DiscussionCategoriesRestResourceModel() {
        super();
    }

    public DiscussionCategoriesRestResourceModel(String name, String color, String label, int id) {
        super();
        this.name = name;
        this.color = color;
        this.label = label;
        this.id = id;
    }
}
