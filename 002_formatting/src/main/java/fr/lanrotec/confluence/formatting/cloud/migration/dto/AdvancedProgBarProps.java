/*
 * Serializable DTO describing one progress bar: its id, current step number, colour and step list,
 * each bound by Jackson to the JSON keys "id", "current-step", "color" and "steps". Steps can be
 * replaced wholesale through setSteps or appended one at a time through setSingleStep.
 */
package fr.lanrotec.confluence.formatting.cloud.migration.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdvancedProgBarProps implements Serializable {

	private static final long serialVersionUID = 1L;
	@JsonProperty(value = "id")
	private String id;
	@JsonProperty(value = "current-step")
	private int currentStep;
	@JsonProperty(value = "color")
	private String color;
	@JsonProperty(value = "steps")
	private List<AdvancedProgBarStepProps> steps;

	/**
	 * Starting with an empty list means a bar built this way, as the mapper does, has no steps but
	 * never a null list.
	 */
	public AdvancedProgBarProps()
	{
		steps = new ArrayList<AdvancedProgBarStepProps>();
	}

	/**
	 * The given list is stored as passed, so it may be null, in which case setSingleStep creates a
	 * new one on first use.
	 */
	public AdvancedProgBarProps(String id, int currentStep, String color, List<AdvancedProgBarStepProps> steps) {
		this.id = id;
		this.currentStep = currentStep;
		this.color = color;
		this.steps = steps;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<AdvancedProgBarStepProps> getSteps() {
		return steps;
	}

	public void setSteps(List<AdvancedProgBarStepProps> steps) {
		this.steps = steps;
	}

	/**
	 * Appends rather than replaces, creating the list first if it is null; a null step is ignored,
	 * so calling with null still leaves a non-null list.
	 */
	public void setSingleStep(AdvancedProgBarStepProps singleStep)
	{
		if(this.steps == null)
			this.steps = new ArrayList<AdvancedProgBarStepProps>();
		if(singleStep == null)
			return;
		this.steps.add(singleStep);
	}
}
