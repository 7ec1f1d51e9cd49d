/*
 * Exposes JSON REST endpoints under /formatting that read and edit advanced progress bars and
 * their steps, held through ConfigurationService, and that report a user's edit right on a page. A
 * bar id is the macro's Id parameter followed by the id of the page holding it.
 * isProgressBarOfPage checks that pairing by scanning a page's progress-bar-advanced macros, and
 * getPageOfProgressBar finds the page from the bar id alone. Each write endpoint checks edit
 * permission, then ownership, then updates storage. When the page exists, it then rewrites the
 * matching macro's steps parameter (and current-step for bar edits) and saves the body as a new
 * page version.
 */
package fr.lanrotec.confluence.formatting.rest;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;

import fr.lanrotec.confluence.formatting.entities.ProgressBar;
import fr.lanrotec.confluence.formatting.entities.ProgressStep;
import fr.lanrotec.confluence.formatting.models.ProgressBarModel;
import fr.lanrotec.confluence.formatting.models.ProgressStepModel;
import fr.lanrotec.confluence.formatting.rest.dto.AdvancedProgressBarSettingsModel;
import fr.lanrotec.confluence.formatting.rest.dto.StepModel;
import fr.lanrotec.confluence.formatting.security.XssProtection;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.utilities.FormattingUtilities;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Produces(value = MediaType.APPLICATION_JSON)
@Consumes(value = MediaType.APPLICATION_JSON)
@Component
@Path("/formatting")
public class FormattingRest {

	/**
	 * Only isProgressBarOfPage logs through this; the write endpoints print stack traces instead.
	 */
	private static final Logger log = LoggerFactory.getLogger(FormattingRest.class);

	private ConfigurationService configurationService;

	private PageManager pageManager;

	@ComponentImport
	private XhtmlContent xhtmlUtils;

	/**
	 * Reassigned from the target page's context right before each macro rewrite in the write
	 * endpoints.
	 */
	private DefaultConversionContext conversionContext;

	private UserAccessor userAccessor;

	private SpacePermissionManager spacePermissionManager;

	private SpaceManager spaceManager;

	private PagePermissionsDelegate pagePermissionsDelegate;

	private PermissionManager permissionManager;



	public FormattingRest(ConfigurationService configurationService, PageManager pageManager,
						  XhtmlContent xhtmlUtils, @ComponentImport UserAccessor userAccessor,
						  @ComponentImport SpaceManager spaceManager,
						  @ComponentImport PermissionManager permissionManager) {
		this.configurationService = configurationService;
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;
		this.userAccessor = userAccessor;
		this.spaceManager = spaceManager;
		this.permissionManager = permissionManager;

	}

	/**
	 * Answers the stored color and current step of a bar; the spaceKey path segment is accepted
	 * but not read.
	 */
	@GET
	@Path("progressBar/setting/{progressBarId}/{spaceKey}")
	public Response getAdvacedProgressBarConfig(@PathParam("progressBarId") String progressBarId,
												@PathParam("spaceKey") String spaceKey) {
		ProgressBar entity = configurationService.getProgressBar(progressBarId);
		AdvancedProgressBarSettingsModel model = new AdvancedProgressBarSettingsModel();
		model.setColor(entity.getColor());
		model.setCurrentStep(entity.getCurrentStep());
		return Response.ok(model).build();
	}

	@GET
	@Path("progressBar/steps/{progressBarId}")
	public Response getSteps(@PathParam("progressBarId") String progressBarId) {
		List<ProgressStepModel> ProgressStepList = new ArrayList<>();
		// The bar's page is located from the bar id alone, and the view check runs before any step
		// is read.
		if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, getPageOfProgressBar(progressBarId))) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to view this page.").build();
		}

		// Retrieve progress bar steps by progress bar Id
		ProgressStep[] barSteps = configurationService.getPregressBarSteps(progressBarId);
		// A null or empty result yields an empty JSON array, not an error.
		if (barSteps != null && barSteps.length > 0) {
			for (ProgressStep entity : barSteps) {
				ProgressStepModel model = FormattingUtilities.convertProgressStepEntityToModel(entity);
				ProgressStepList.add(model);
			}
		}
		return Response.ok(ProgressStepList).build();
	}

	@GET
	@Path("progressBar/stepsNames/{progressBarId}")
	public Response getStepsNames(@PathParam("progressBarId") String progressBarId) {
		List<String> stepsNames = new ArrayList<String>();
		if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, getPageOfProgressBar(progressBarId))) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to view this page.").build();
		}

		// Retrieve progress bar steps names by progress bar Id
		ProgressStep[] barSteps = configurationService.getPregressBarSteps(progressBarId);
		if (barSteps != null && barSteps.length > 0) {
			for (ProgressStep entity : barSteps) {
				// Names keep the order in which the service returns the steps.
				stepsNames.add(entity.getName());
			}
		}
		return Response.ok(stepsNames).build();
	}

	@GET
	@Path("step/setting/{pageId}/{progressBarId}/{stepIndex}")
	public Response getStepConfig(@PathParam("pageId") Long pageId,
								  @PathParam("progressBarId") String progressBarId,
								  @PathParam("stepIndex") String stepIndex) {
		Page page = pageManager.getPage(pageId);
		User connectedUser = AuthenticatedUserThreadLocal.get();
		boolean hasViewPermission = permissionManager.hasPermission(connectedUser, Permission.VIEW, page);
		if (!hasViewPermission) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to view this page.").build();
		}
		// A bar whose id is not this page's macro Id plus the page id is rejected, so a step
		// cannot be read through an unrelated page.
		if (!isProgressBarOfPage(progressBarId, pageId)) {
			return Response.status(Response.Status.FORBIDDEN).entity("This progress bar does not belong to this page.").build();
		}
		// The step index is passed as the same string key under which steps are stored.
		ProgressStep entity = configurationService.getProgressStep(progressBarId, stepIndex);
		StepModel model = new StepModel();
		model.setName(entity.getName());
		model.setLink(entity.getLink());
		model.setDescription(entity.getDescription());
		return Response.ok(model).build();
	}


	@GET
	@Path("progressBar/countStep/{progressBarId}")
	public Response getStepsCount(@PathParam("progressBarId") String progressBarId) {
		// The bare number is sent as the JSON body.
		Integer steps = configurationService.getStepsCount(progressBarId);
		return Response.ok(steps).build();
	}

	@POST
	@Path("progressBar/addStep/{spaceKey}/{pageId}/{progressBarId}")
	public Response addProgressStep(@PathParam("spaceKey") String spaceKey,
										 @PathParam("pageId") Long pageId,
										 @PathParam("progressBarId") String progressBarId,
										 List<ProgressStepModel> stepModels) {

		Page page = pageManager.getPage(pageId);

		// Retrieve user permissions
		User connectedUser = AuthenticatedUserThreadLocal.get();
		boolean hasEditPermission = permissionManager.hasPermission(connectedUser, Permission.EDIT, page);
		if (!hasEditPermission) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to edit this page.").build();
		}

		if (!isProgressBarOfPage(progressBarId, pageId)) {
			return Response.status(Response.Status.FORBIDDEN).entity("This progress bar does not belong to this page.").build();
		}

		// Adding progress step
		Integer steps = configurationService.getStepsCount(progressBarId);
		// New steps take consecutive indices starting at the current count: with a count of 3 and
		// two incoming models, they are stored under "3" and "4".
		int stepIndex = steps;
		for (ProgressStepModel stepModel: stepModels
			 ) {
			// Link, description and name all pass through XssProtection.filterString before
			// storage.
			String link = XssProtection.filterString(stepModel.getLink());
			String description = XssProtection.filterString(stepModel.getDescription());

			if(link.isEmpty()){
				link = "";
			}

			if(description.isEmpty()){
				description = "";
			}

			String name = XssProtection.filterString(stepModel.getName());
			configurationService.addProgressStep(progressBarId, String.valueOf(stepIndex++), name, link, description);
		}


		// All steps are reloaded, the new ones included, to rebuild the macro's comma-separated
		// steps list.
		ProgressStep[] stepsEntities =	configurationService.getPregressBarSteps(progressBarId);
		String stepNames = "";
		for (ProgressStep entity: stepsEntities
			 ) {
			// Each name gets a leading comma, and replaceFirst later drops the first one, so names
			// A and B give ",A,B" and then "A,B"; no steps give "".
			stepNames = stepNames + "," + entity.getName();
		}
		// Final copies are needed because the anonymous updater below can only capture effectively
		// final locals.
		final String tempStringStep = stepNames;


		final String idBar = progressBarId;

		if(page != null) {
			conversionContext = new DefaultConversionContext(page.toPageContext());
			String body = page.getBodyAsString();
			try {
				// updateMacroDefinitions visits every macro in the body and returns the body with
				// the updater's changes. Only the progress-bar-advanced macro whose Id plus page
				// id equals the bar id is touched.
				body = xhtmlUtils.updateMacroDefinitions(body, conversionContext, new MacroDefinitionUpdater() {
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName = macroDefinition.getName();
						// For Id "bar1" on page 12345, "bar1" + 12345 gives "bar112345", which
						// must equal idBar.
						if (macroName.equals("progress-bar-advanced") && (macroDefinition.getParameter("Id") + page.getId()).equals(idBar)) {
							macroDefinition.setParameter("steps", tempStringStep.replaceFirst(",", ""));
							// The string and typed parameter forms both receive the same list.
							macroDefinition.setTypedParameter("steps", tempStringStep.replaceFirst(",", ""));
						}

						return macroDefinition;
					}
				});
			} catch (XhtmlException e) {
				// On a parse error, body keeps the original text, and that text is still saved as
				// a new version below.
				e.printStackTrace();
			}

			final String newBody = body;
			try {
				// saveNewVersion records a new page version whose body is replaced inside modify.
				pageManager.saveNewVersion(page, new Modification<Page>() {
					public void modify(Page page) {
						page.setBodyAsString(newBody);
					}
				});
			} catch (Exception e) {
				// Save errors are only printed; the response below is still 200.
				e.printStackTrace();
			}


		}

		// The response is the count read before adding, which is also the index of the first new
		// step.
		return Response.ok(steps).build();
	}

	@DELETE
	@Path("progressBar/removeStep/{spaceKey}/{pageId}/{progressBarId}/{stepName}/{stepIndex}")
	public Response removeProgressStep(@PathParam("spaceKey") String spaceKey,
										 @PathParam("pageId") Long pageId,
										 @PathParam("progressBarId") String progressBarId,
										 @PathParam("stepName") String stepName,
										 @PathParam("stepIndex") String stepIndex) {

		Page page = pageManager.getPage(pageId);

		// Retrieve user permissions
		User connectedUser = AuthenticatedUserThreadLocal.get();
		boolean hasEditPermission = permissionManager.hasPermission(connectedUser, Permission.EDIT, page);
		if (!hasEditPermission) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to edit this page.").build();
		}

		if (!isProgressBarOfPage(progressBarId, pageId)) {
			return Response.status(Response.Status.FORBIDDEN).entity("This progress bar does not belong to this page.").build();
		}

		// Deleting progress step
		ProgressStep step=configurationService.getProgressStepByNameAndIndex(progressBarId, stepName, stepIndex);
		// The step is found by both name and index, then deleted by its storage ID.
		int stepId=step.getID();
		configurationService.deleteStep(stepId);
		// stepIndex must be a decimal integer, because Integer.parseInt throws otherwise.
		Integer stepToDeleteIndex = Integer.parseInt(stepIndex);

        // Shift down the index of every step after the deleted one
        ProgressStep[] stepsEntities =	configurationService.getPregressBarSteps(progressBarId);
        // A null result is treated as no remaining steps, so both loops below do nothing.
        if (stepsEntities == null) {
            stepsEntities = new ProgressStep[0];
        }
        for (ProgressStep stepEntity: stepsEntities
		) {
            Integer nextStepIndex=Integer.parseInt(stepEntity.getIdStep());
            // Deleting index 1 from indices 0,1,2,3 renumbers 2 to 1 and 3 to 2, while index 0
            // stays.
            if(nextStepIndex>stepToDeleteIndex)
            {
                Integer stepIndiceToUpdate=nextStepIndex-1;
                configurationService.updateProgressStepIndex(progressBarId, stepEntity.getIdStep(), stepIndiceToUpdate.toString());
            }
        }

		// Names are taken from the array loaded before renumbering, in its order.
		String stepNames = "";
		for (ProgressStep stepEntity: stepsEntities
		) {
			stepNames = stepNames + "," + stepEntity.getName();
		}

		final String tempStringStep = stepNames;
		final String idBar = progressBarId;

		if(page != null) {
			conversionContext = new DefaultConversionContext(page.toPageContext());
			String body = page.getBodyAsString();
			try {
				body = xhtmlUtils.updateMacroDefinitions(body, conversionContext, new MacroDefinitionUpdater() {
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName = macroDefinition.getName();
						if (macroName.equals("progress-bar-advanced") && (macroDefinition.getParameter("Id")+page.getId()).equals(idBar)) {
							macroDefinition.setParameter("steps", tempStringStep.replaceFirst(",", ""));
							macroDefinition.setTypedParameter("steps", tempStringStep.replaceFirst(",", ""));
						}

						return macroDefinition;
					}
				});
			} catch (XhtmlException e) {
				e.printStackTrace();
			}

			final String newBody = body;
			try {
				pageManager.saveNewVersion(page, new Modification<Page>() {
					public void modify(Page page) {
						page.setBodyAsString(newBody);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return Response.ok("OK").build();
	}

	@POST
	@Path("progressBar/edit/{spaceKey}/{pageId}")
	public Response updateProgressBar(@PathParam("spaceKey") String spaceKey,
									  @PathParam("pageId") Long pageId,
									  ProgressBarModel progressBar) throws Exception {

		// The bar id from the request body keys the step lookup here, and its filtered form keys
		// the checks and the update below.
		String parentId = progressBar.getIdBar();
		ProgressStep[] stepsEntities =	configurationService.getPregressBarSteps(parentId);
		if (stepsEntities == null) {
			stepsEntities = new ProgressStep[0];
		}

		String stepNames = "";
		for (ProgressStep stepEntity: stepsEntities) {
			stepNames = stepNames + "," + stepEntity.getName();
		}
		// The leading comma is removed later by replaceFirst, as in the other write endpoints.
		final String tempStringStep = stepNames;
		Page page = pageManager.getPage(pageId);
		final String idBar = XssProtection.filterString(progressBar.getIdBar());
		final String color = XssProtection.filterString(progressBar.getColor());
		final String currentStep = XssProtection.filterString(progressBar.getCurrentStep());

		// Retrieve user permissions
		User connectedUser = AuthenticatedUserThreadLocal.get();
		// The names are already gathered, but nothing is stored or rewritten until both checks
		// pass.
		boolean hasEditPermission = permissionManager.hasPermission(connectedUser, Permission.EDIT, page);
		if (!hasEditPermission) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to edit this page.").build();
		}

		if (!isProgressBarOfPage(idBar, pageId)) {
			return Response.status(Response.Status.FORBIDDEN).entity("This progress bar does not belong to this page.").build();
		}

		// Modifying the global configuration of the advanced progress bar
		configurationService.updateProgressBar(idBar, color, currentStep);

		// Updating Xhtml content
		if(page != null) {
			conversionContext = new DefaultConversionContext(page.toPageContext());
			String body = page.getBodyAsString();
			try {
				body = xhtmlUtils.updateMacroDefinitions(body, conversionContext, new MacroDefinitionUpdater() {
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName = macroDefinition.getName();
						// Unlike the step endpoints, this one also writes current-step into the
						// macro alongside the refreshed steps list.
						if (macroName.equals("progress-bar-advanced") && (macroDefinition.getParameter("Id")+page.getId()).equals(idBar)) {
							macroDefinition.setParameter("steps", tempStringStep.replaceFirst(",", ""));
							macroDefinition.setParameter("current-step", currentStep);
							macroDefinition.setTypedParameter("steps", tempStringStep.replaceFirst(",", ""));
							macroDefinition.setTypedParameter("current-step", currentStep);
						}

						return macroDefinition;
					}
				});
			} catch (XhtmlException e) {
				e.printStackTrace();
			}

			final String newBody = body;
			try {
				pageManager.saveNewVersion(page, new Modification<Page>() {
					public void modify(Page page) {
						page.setBodyAsString(newBody);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		// Parse and save failures above are only printed, so the body is "OK" either way.
		return Response.ok("OK").build();
	}

	@POST
	@Path("progressBar/step/edit/{spaceKey}/{pageId}/{progressBarId}/{stepIndex}")
	public Response updateProgressStep(@PathParam("spaceKey") String spaceKey,
									   @PathParam("pageId") Long pageId,
									   @PathParam("progressBarId") String progressBarId,
									   @PathParam("stepIndex") String stepIndex,
									   ProgressStepModel stepModel) {
		// Inputs are filtered before the permission checks, but nothing is stored until both
		// checks pass.
		String stepName = XssProtection.filterString(stepModel.getName());
		String stepLink =  XssProtection.filterString(stepModel.getLink());
		String stepDescription =  XssProtection.filterString(stepModel.getDescription());

		Page page = pageManager.getPage(pageId);

		// Retrieve user permissions
		User connectedUser = AuthenticatedUserThreadLocal.get();
		boolean hasEditPermission = permissionManager.hasPermission(connectedUser, Permission.EDIT, page);
		if (!hasEditPermission) {
			return Response.status(Response.Status.FORBIDDEN).entity("You do not have permission to edit this page.").build();
		}

		if (!isProgressBarOfPage(progressBarId, pageId)) {
			return Response.status(Response.Status.FORBIDDEN).entity("This progress bar does not belong to this page.").build();
		}

		// Modifying the progress step configuration
		configurationService.updateProgressStep(progressBarId, stepIndex, stepName, stepLink, stepDescription);

		// Initializing Ids for Bar steps and bar id
		ProgressStep[] stepsEntities =	configurationService.getPregressBarSteps(progressBarId);
		String stepNames = "";
		for (ProgressStep entity: stepsEntities
			 ) {
			// The updated name is already in storage, so the rebuilt list reflects the edit.
			stepNames = stepNames + "," + entity.getName();
		}
		final String tempStringStep = stepNames;
		final String idBar = progressBarId;

		// Updating Xhtml content
		if(page != null) {
			conversionContext = new DefaultConversionContext(page.toPageContext());
			String body = page.getBodyAsString();
			try {
				body = xhtmlUtils.updateMacroDefinitions(body, conversionContext, new MacroDefinitionUpdater() {
					@Override
					public MacroDefinition update(MacroDefinition macroDefinition) {
						String macroName = macroDefinition.getName();
						if (macroName.equals("progress-bar-advanced") && (macroDefinition.getParameter("Id")+page.getId()).equals(idBar)) {
							macroDefinition.setParameter("steps", tempStringStep.replaceFirst(",", ""));
							macroDefinition.setTypedParameter("steps", tempStringStep.replaceFirst(",", ""));
						}

						return macroDefinition;
					}
				});
			} catch (XhtmlException e) {
				e.printStackTrace();
			}

			final String newBody = body;
			try {
				pageManager.saveNewVersion(page, new Modification<Page>() {
					public void modify(Page page) {
						page.setBodyAsString(newBody);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}


		}

		return Response.ok("OK").build();
	}


    @GET
    @Path("user/permissions/{pageId}")
	public Response hasEditPermission(@PathParam("pageId") Long pageId) {

		boolean hasEditPermission = false;
		if(pageId.toString() != "undefined"){
			// The id is filtered as a string and parsed back to a Long before the page lookup.
			String securedPageId = XssProtection.filterString(pageId.toString());
			Page page = pageManager.getPage(Long.valueOf(securedPageId));
			User connectedUser = AuthenticatedUserThreadLocal.get();
			hasEditPermission = permissionManager.hasPermission(connectedUser, Permission.EDIT, page);
		}
		// The response body is a bare JSON true or false.
		return Response.ok(hasEditPermission).build();
	}

	/**
	 * The page holding the bar: a page whose id ends the bar id and that holds the bar's macro, or null.
	 */
	private Page getPageOfProgressBar(String progressBarId) {
		// Each suffix is tried from longest to shortest, starting at index 1 so at least one Id
		// character precedes it. For "bar112345" it tests "112345", which only matches a page
		// whose macro Id is "bar", then "12345", which matches a page whose macro Id is "bar1".
		for (int i = 1; progressBarId != null && i < progressBarId.length(); i++) {
			String pageId = progressBarId.substring(i);
			// Fewer than 19 digits always fit in a long, so Long.valueOf cannot overflow, and the
			// digit check skips suffixes with letters or signs.
			if (pageId.length() < 19 && pageId.chars().allMatch(Character::isDigit) && isProgressBarOfPage(progressBarId, Long.valueOf(pageId))) {
				return pageManager.getPage(Long.valueOf(pageId));
			}
		}
		// Returns null for a null id, a one-character id, or when no suffix names a page holding
		// the bar.
		return null;
	}

	private boolean isProgressBarOfPage(String progressBarId, Long pageId) {
		// A null page id or a missing page counts as not owning the bar.
		Page page = pageId == null ? null : pageManager.getPage(pageId);
		if (progressBarId == null || page == null) {
			return false;
		}
		// The bar is one of the page's progress-bar-advanced macros: its Id followed by the page id
		final boolean[] found = {false};
		try {
			// The updater only inspects here: each macro is returned unchanged and the returned
			// body is discarded, so the page itself is not modified.
			xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), new DefaultConversionContext(page.toPageContext()), new MacroDefinitionUpdater() {
				@Override
				public MacroDefinition update(MacroDefinition macroDefinition) {
					found[0] |= macroDefinition.getName().equals("progress-bar-advanced") && (macroDefinition.getParameter("Id") + page.getId()).equals(progressBarId);
					return macroDefinition;
				}
			});
		} catch (XhtmlException e) {
			// After a parse error the flag is returned as it stood, so the bar counts as absent
			// unless a match was already seen.
			log.error("Error while reading the macros of page " + pageId, e);
		}
		return found[0];
	}
}
