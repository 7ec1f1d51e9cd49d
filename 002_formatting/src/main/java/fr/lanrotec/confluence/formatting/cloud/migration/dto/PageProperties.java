package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlRootElement;

@JsonAutoDetect()
@XmlRootElement
public class PageProperties {

	@JsonProperty(value = "id_page")
	private String id_page;

	@JsonProperty(value = "user_key")
	private String user_key;

	@JsonProperty(value = "value")
	private PageValueProperties value;

	public PageProperties() {
		super();
	}
	
	/**
	 * The value goes through setValue, so any logic added to that setter also applies on
	 * construction.
	 */
	public PageProperties(String id_page, String user_key, PageValueProperties value) {
		super();
		this.id_page = id_page;
		this.user_key = user_key;
		this.setValue(value);
	}

	/**
	 * @return the id_page
	 */
	public String getId_page() {
		return id_page;
	}

	/**
	 * @param id_page
	 *            the id_page to set
	 */
	public void setId_page(String id_page) {
		this.id_page = id_page;
	}

	/**
	 * @return the user_key
	 */
	public String getUser_key() {
		return user_key;
	}

	/**
	 * @param user_key
	 *            the user_key to set
	 */
	public void setUser_key(String user_key) {
		this.user_key = user_key;
	}

	/**
	 * @return the value
	 */
	public PageValueProperties getValue() {
		return value;
	}

	/**
	 * @param value
	 *            the value to set
	 */
	public void setValue(PageValueProperties value) {
		this.value = value;
	}
}
