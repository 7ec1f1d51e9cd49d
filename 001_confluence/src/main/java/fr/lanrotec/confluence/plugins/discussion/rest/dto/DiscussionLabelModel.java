/*
 * Carries one label as an id, a name and a display title for REST responses, bound to XML under
 * the root element "labels" and to JSON through Jackson. Because the accessor type is FIELD, the
 * annotations on the fields drive the XML binding. The display title goes out under different keys
 * in the two formats.
 */
package fr.lanrotec.confluence.plugins.discussion.rest.dto;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@AnonymousAllowed
@XmlRootElement(name = "labels")
@XmlAccessorType(XmlAccessType.FIELD)
public class DiscussionLabelModel {

	
	
	/**
	 * JAXB needs a no-argument constructor to create instances when it unmarshals.
	 */
	public DiscussionLabelModel() {
		super();
	}


	/**
	 * The third argument is stored in labelDisplayTitle.
	 */
	public DiscussionLabelModel(long id, String name, String labelDisplayName) {
		super();
		this.id = id;
		this.name = name;
		this.labelDisplayTitle = labelDisplayName;
	}


	@XmlElementWrapper
	@XmlElement(name = "id")
	@JsonProperty("id")
	private long id;


	
	@XmlElementWrapper
	@XmlElement(name = "name")
	@JsonProperty("name")
	private String name;

	
	/**
	 * The JSON key is "Label display title", with spaces, while the XML element is
	 * "labelDisplayName", so clients must read the key that matches the format they receive.
	 */
	@XmlElementWrapper
	@XmlElement(name = "labelDisplayName")
	@JsonProperty("Label display title")
	private String labelDisplayTitle;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @return the labelDisplayTitle
	 */
	public String getLabelDisplayTitle() {
		return labelDisplayTitle;
	}


	/**
	 * @param labelDisplayTitle the labelDisplayTitle to set
	 */
	public void setLabelDisplayTitle(String labelDisplayTitle) {
		this.labelDisplayTitle = labelDisplayTitle;
	}

	
}
