/*
 * Static converters from the stored ProgressBar and ProgressStep entities to their DTOs. Each
 * returns null for a null entity and otherwise copies field by field, parsing the entity's text
 * numbers into integers. The two-argument overloads take the macro id from the caller instead of
 * the entity. The bar DTO comes back with the empty step list its no-arg constructor creates,
 * because steps are converted separately.
 */
package fr.lanrotec.confluence.formatting.cloud.migration.dto.mappers;

import fr.lanrotec.confluence.formatting.cloud.migration.dto.AdvancedProgBarProps;
import fr.lanrotec.confluence.formatting.cloud.migration.dto.AdvancedProgBarStepProps;
import fr.lanrotec.confluence.formatting.entities.ProgressBar;
import fr.lanrotec.confluence.formatting.entities.ProgressStep;

public class AdvancedProgressBarMapper {

	public static AdvancedProgBarProps convertProgressBarToDTO(ProgressBar progressBar) {
		if (progressBar == null)
			return null;

		AdvancedProgBarProps advancedProgBarValueProps = new AdvancedProgBarProps();
		advancedProgBarValueProps.setId(progressBar.getIdMacro());
		advancedProgBarValueProps.setColor(progressBar.getColor());
		// The entity keeps the current step as text; parseInt throws NumberFormatException if it
		// is null or not a base-10 integer, for example "2" gives 2 but "two" fails.
		advancedProgBarValueProps.setCurrentStep(Integer.parseInt(progressBar.getCurrentStep()));

		return advancedProgBarValueProps;
	}

	/**
	 * Same copy as above except the id comes from macroId, not from the entity's stored macro id.
	 */
	public static AdvancedProgBarProps convertProgressBarToDTO(ProgressBar progressBar, String macroId) {
		if (progressBar == null)
			return null;
		
		AdvancedProgBarProps advancedProgBarValueProps = new AdvancedProgBarProps();
		advancedProgBarValueProps.setId(macroId);
		advancedProgBarValueProps.setColor(progressBar.getColor());
		advancedProgBarValueProps.setCurrentStep(Integer.parseInt(progressBar.getCurrentStep()));

		return advancedProgBarValueProps;
	}

	public static AdvancedProgBarStepProps convertProgressBarStepToDTO(ProgressStep progressStep) {
		if (progressStep == null)
			return null;

		AdvancedProgBarStepProps advancedProgBarStepProps = new AdvancedProgBarStepProps();
		// The step's bar id is copied into the DTO's macro id field, linking the step to its bar.
		advancedProgBarStepProps.setIdMacro(progressStep.getIdBar());
		// Integer.valueOf parses the text step id and throws NumberFormatException for null or
		// non-numeric text.
		advancedProgBarStepProps.setIdStep(Integer.valueOf(progressStep.getIdStep()));
		advancedProgBarStepProps.setDescription(progressStep.getDescription());
		advancedProgBarStepProps.setLink(progressStep.getLink());
		advancedProgBarStepProps.setName(progressStep.getName());

		return advancedProgBarStepProps;
	}
	
	/**
	 * Same as the one-argument version, but the macro id is supplied by the caller instead of
	 * taken from the step's bar id.
	 */
	public static AdvancedProgBarStepProps convertProgressBarStepToDTO(ProgressStep progressStep, String macroId) {
		if (progressStep == null)
			return null;

		AdvancedProgBarStepProps advancedProgBarStepProps = new AdvancedProgBarStepProps();
		advancedProgBarStepProps.setIdMacro(macroId);
		advancedProgBarStepProps.setIdStep(Integer.valueOf(progressStep.getIdStep()));
		advancedProgBarStepProps.setDescription(progressStep.getDescription());
		advancedProgBarStepProps.setLink(progressStep.getLink());
		advancedProgBarStepProps.setName(progressStep.getName());

		return advancedProgBarStepProps;
	}
}
