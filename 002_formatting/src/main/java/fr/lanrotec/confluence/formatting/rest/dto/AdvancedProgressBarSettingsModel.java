package fr.lanrotec.confluence.formatting.rest.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Request and response body for a progress bar's settings. Both values travel as plain strings,
 * and currentStep is not parsed or range-checked here.
 */
@JsonAutoDetect
@XmlRootElement
public class AdvancedProgressBarSettingsModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("color")
    private String color;

    @JsonProperty("currentStep")
    private String currentStep;

    public AdvancedProgressBarSettingsModel() {
    }


    /**
     * Creates a model with the given color and current step
     *
     * @param color the color
     * @param currentStep the current step
     */
    public AdvancedProgressBarSettingsModel(
            @JsonProperty("color") String color,
            @JsonProperty("currentStep") String currentStep) {

        super();
        this.color = color;
        this.currentStep = currentStep;
    }

    /**
     * @return The color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color The color
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return The current step
     */
    public String getCurrentStep() {
        return currentStep;
    }

    /**
     * @param currentStep The current step
     */
    public void setCurrentStep(String currentStep) {
        this.currentStep = currentStep;
    }


}
