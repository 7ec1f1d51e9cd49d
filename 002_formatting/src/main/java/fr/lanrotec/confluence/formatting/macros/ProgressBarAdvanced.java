/*
 * Renders a macro that draws a bar of at most seven named steps and highlights one of them as the
 * current step. On each render it builds a storage key from the optional Id parameter followed by
 * the page's entity id. It then creates or updates the stored bar through ConfigurationService,
 * setting the requested current step, and creates or renames one stored step record per
 * comma-separated name. The step entities are converted to models and placed with the colour,
 * current step and the viewer's edit permission into a Velocity context. The rendered template is
 * the macro's block output, produced by executeWithLicense as declared by LicensedMacro.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.User;

import fr.lanrotec.confluence.formatting.entities.ProgressStep;
import fr.lanrotec.confluence.formatting.models.ProgressStepModel;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import fr.lanrotec.confluence.formatting.utilities.FormattingUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Advanced Progress Bar Macro
 */
public class ProgressBarAdvanced extends LicensedMacro {

	/**
	 * Velocity template path that VelocityUtils renders at the end of executeWithLicense.
	 */
	private final String TEMPLATE = "macros/sfa/progressBarAdvanced.vm";

	private ConfigurationService configurationService;
	@ComponentImport
    private SettingsManager settingsManager;
	@ComponentImport
    private PermissionManager permissionManager;
	@ComponentImport
    private PageManager pageManager;
	
	private DefaultConversionContext conversionContext;
	private XhtmlContent xhtmlUtils;
	
	ProgressStep[] ProgressStepsArrays = new ProgressStep[7];
	ProgressStep [] barSteps = null; 
	String background;

	private I18nResolver i18nResolver;

	private static final Logger log = LoggerFactory.getLogger(ProgressBarAdvanced.class);
	
	/**
	 * The licence manager, resolver and template renderer go to LicensedMacro; the other services
	 * are kept here for rendering.
	 */
	public ProgressBarAdvanced(@ComponentImport PluginLicenseManager licenseManager, SettingsManager settingsManager, ConfigurationService configurationService,PermissionManager permissionManager,
			PageManager pageManager, I18nResolver i18nResolver, @ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.settingsManager = settingsManager;
		this.configurationService = configurationService;
		this.permissionManager = permissionManager;
		this.pageManager = pageManager;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context)
			throws MacroExecutionException {

		// Every key put into this map below becomes a variable in the template.
		Map map = MacroUtils.defaultVelocityContext();

		String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
		String spaceKey = context.getSpaceKey();
		fr.lanrotec.confluence.formatting.entities.ProgressBar progressBar = null;
		String Id = null;
		List<ProgressStep> ProgressStepEntitiesList = new ArrayList<ProgressStep>();
		List<ProgressStepModel> ProgressStepList = new ArrayList<ProgressStepModel>();
		// With neither current step parameter, no step is current.
		String currentStep = "0";

		// "current-step" is read after "currentStep", so when both are given the hyphenated one
		// wins.
		if (parameters.containsKey("currentStep")) {
			currentStep = parameters.get("currentStep");
		}
		if (parameters.containsKey("current-step")) {
			currentStep = parameters.get("current-step");
		}

		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		// Anonymous viewers always get permission false; a logged-in user is checked for EDIT on
		// the page found by space key and title.
		if (currentUser != null) {
			// use permission manager to determine if can edit page
			boolean testPermission = permissionManager.hasPermission(currentUser, Permission.EDIT,
					pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle()));
			map.put("permission", testPermission);
		} else {
			map.put("permission", false);
		}
		// Without the Id parameter, the bar is kept under the page id alone
		Id = (parameters.containsKey("Id") ? parameters.get("Id") : "") + context.getPageContext().getEntity().getId();
		// With Id "plan" on page 123 the key is "plan123". A new bar gets the default colour
		// 4E21FF. An existing bar keeps its stored colour but has its current step replaced by the
		// parameter on every render.
		progressBar = configurationService.getProgressBar(Id);
		if (progressBar == null) {
			progressBar = configurationService.addProgressBar(Id, "4E21FF", currentStep);
		} else {
			progressBar = configurationService.updateProgressBar(Id, progressBar.getColor(), currentStep);
		}

		// Read the sequence of steps from the macro configuration; without it, one empty step
		String steps = "";
		if (parameters.containsKey("steps")) {
			steps = parameters.get("steps");

		}
		// Construction of an array containing the names of the steps
		String[] stepsArrays = steps.split("\\,");

		// Limitiation of the macro to 7 steps
		for (int i = 0; i < 7 && i < stepsArrays.length; i++) {
			// Recovery in the BDD of the step i
			ProgressStep step = configurationService.getProgressStep(Id, String.valueOf(i));
			// If the step is null
			if (step == null) {
				// Create an empty step in the BDD
				step = configurationService.addProgressStep(Id, String.valueOf(i), stepsArrays[i], "", "");
			} else {
				// Stored placeholders ("#" for links, a single space for descriptions) are
				// normalised to empty strings on the in-memory entity, and that entity is also
				// what the template sees.
				if (step.getLink() == null || step.getLink().equals("#")) {
					step.setLink("");
				}
				if (step.getDescription() == null || step.getDescription().equals(" ")) {
					step.setDescription("");
				}
				// Define the new name of the step i and the link if there is one
				configurationService.updateProgressStep(Id, step.getIdStep(), stepsArrays[i], step.getLink(),
						step.getDescription());
			}
			// Step ids are the index strings "0" to "6". Stored steps beyond the current name
			// count are not read, so removing names hides those steps without deleting them.
			ProgressStepEntitiesList.add(step);
		}
		// Add the model (converted from the step entity) to the step model List
		if (ProgressStepEntitiesList != null && !ProgressStepEntitiesList.isEmpty()) {

			for (ProgressStep entity : ProgressStepEntitiesList) {
				// Conversion keeps the loop order, so models follow the order of names in the
				// steps parameter.
				ProgressStepModel model = FormattingUtilities.convertProgressStepEntityToModel(entity);
				ProgressStepList.add(model);
			}
		}

		// Define the width of the bar
		map.put("width", 100 / ProgressStepList.size());

		// The width put just above uses integer division: three steps give 33 and seven give 14.
		// The "stepsArrays" key carries step models, not the raw names.
		map.put("stepsArrays", ProgressStepList);
		map.put("color", progressBar.getColor());
		// Taken from the stored bar, which was just written with the parameter's current step.
		map.put("currentStep", new Integer(progressBar.getCurrentStep()));

		map.put("spaceKey", spaceKey);
		map.put("baseUrl", baseUrl);
		// The template receives the stored bar's macro id as the bar identifier.
		map.put("barId", progressBar.getIdMacro());

		return VelocityUtils.getRenderedTemplate(TEMPLATE, map);
	}

	/**
	 * No body is accepted, so the body argument of executeWithLicense is never used.
	 */
	public Macro.BodyType getBodyType() {

		return Macro.BodyType.NONE;
	}

	public Macro.OutputType getOutputType() {

		return Macro.OutputType.BLOCK;
	}
}
