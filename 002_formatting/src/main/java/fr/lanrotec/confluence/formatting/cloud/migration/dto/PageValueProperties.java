package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Formatting data stored for one page. No field has a JSON annotation, so the JSON keys follow the
 * bean property names.
 */
public class PageValueProperties implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private StatusProperties status;
	private List<FootnoteProperties> footnote;
	/**
	 * This stays null unless its setter is called, because neither constructor sets it.
	 */
	private List<AdvancedProgBarProps> advancedProgressBarProperties;

	public PageValueProperties() {
		super();
	}

	/**
	 * Leaves the progress bar list null. Readers must handle a null list as well as an empty one.
	 */
	public PageValueProperties(StatusProperties status, List<FootnoteProperties> footnote) {
		super();
		this.status = status;
		this.footnote = footnote;
	}

	/**
	 * @return the status
	 */
	public StatusProperties getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(StatusProperties status) {
		this.status = status;
	}

	/**
	 * @return the footnote
	 */
	public List<FootnoteProperties> getFootnote() {
		return footnote;
	}

	/**
	 * @param footnote the footnote to set
	 */
	public void setFootnote(List<FootnoteProperties> footnote) {
		this.footnote = footnote;
	}

	/**
	 * @return the advanced progress bar properties
	 */
	public List<AdvancedProgBarProps> getAdvancedProgressBarProperties() {
		return advancedProgressBarProperties;
	}

	/**
	 * @param advancedProgressBarProperties the advanced progress bar properties to set
	 */
	public void setAdvancedProgressBarProperties(List<AdvancedProgBarProps> advancedProgressBarProperties) {
		this.advancedProgressBarProperties = advancedProgressBarProperties;
	}
}
