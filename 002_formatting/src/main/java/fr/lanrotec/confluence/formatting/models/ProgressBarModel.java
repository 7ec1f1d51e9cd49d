/*
 * Carries a progress bar's id, color and current step as a JSON body that is also marked as an XML
 * root element. FormattingRest.updateProgressBar reads it to store the bar settings and rewrite
 * the bar's macro.
 */
package fr.lanrotec.confluence.formatting.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.xml.bind.annotation.XmlRootElement;

@JsonAutoDetect
@XmlRootElement
public class ProgressBarModel {

	/**
	 * The fields are public and annotated, so Jackson maps the JSON keys idBar, color and
	 * currentStep directly onto them.
	 */
	@JsonProperty
	public String idBar;
	@JsonProperty
	public String color;
	@JsonProperty
	public String currentStep;

	public ProgressBarModel() {
	}

	public ProgressBarModel(String idBar, String color, String currentStep) {
		this.idBar = idBar;
		this.color = color;
		this.currentStep = currentStep;
	}

	public String getIdBar() {
		return idBar;
	}

	public void setIdBar(String idBar) {
		this.idBar = idBar;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(String currentStep) {
		this.currentStep = currentStep;
	}
}
