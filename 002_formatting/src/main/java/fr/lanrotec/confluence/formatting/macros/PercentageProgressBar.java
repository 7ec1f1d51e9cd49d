/*
 * Renders a percentage progress bar through a Velocity template. Colour and font size come from a
 * stored PercentageBar, looked up by the "Id" parameter joined to the page entity id, else from
 * the parameters, else from defaults. Description, width and percentage come straight from the
 * parameters with fixed defaults. When the page exists, the viewer may edit it and neither colour
 * nor font size is given as a parameter, the stored values are copied into the matching
 * "percentage-progress-bar" macros of the page body, which is saved as a new version if it
 * changed.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.entities.PercentageBar;
import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * the Percentage-progress-bar macro for confluence.
 */
public class PercentageProgressBar extends LicensedMacro {

	/**
	 * Velocity template rendered with the context map that executeWithLicense builds.
	 */
	private final String TEMPLATE = "macros/sfa/percentageProgressBar.vm";
	private final static Logger log = LoggerFactory
			.getLogger(PercentageProgressBar.class);
	private ConfigurationService configurationService;
	@ComponentImport private PermissionManager permissionManager;
	@ComponentImport private PageManager pageManager;
	private XhtmlContent xhtmlUtils;
	private I18nResolver i18nResolver;
	/**
	 * The licence manager, i18n resolver and template renderer go to LicensedMacro; the other
	 * services are kept in fields.
	 */
	public PercentageProgressBar(final @ComponentImport PluginLicenseManager licenseManager,
								 final ConfigurationService configurationService,
								 final PermissionManager permissionManager,
								 final PageManager pageManager,
								 final XhtmlContent xhtmlUtils,
								 final I18nResolver i18nResolver,
								 final @ComponentImport TemplateRenderer templateRenderer) {
		super(licenseManager, i18nResolver, templateRenderer);
		this.configurationService = configurationService;
		this.permissionManager = permissionManager;
		this.pageManager = pageManager;
		this.xhtmlUtils = xhtmlUtils;

	}

	/**
	 * Builds the template context, may rewrite and save the page, and returns the rendered HTML.
	 */
	@Override
	public String executeWithLicense(Map<String, String> parameters,
			String body, ConversionContext context) throws MacroExecutionException {
		Map contextMap = MacroUtils.defaultVelocityContext();
		String color = "";
		String fontSize = "";
		PercentageBar percentageBar = null;
		final Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
		//check page permissions

		final ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		// False for anonymous viewers; the same flag gates the write-back further down.
		boolean permission = false;
		if (currentUser != null) {
			permission = permissionManager.hasPermission(currentUser, Permission.EDIT,
					pageManager.getPage(context.getSpaceKey(),context.getPageContext().getPageTitle() ));
			contextMap.put("permission", permission);
		}else {
			contextMap.put("permission", false);
		}
		// With a non-empty Id, the lookup key is Id plus the page entity id; for example, "bar1"
		// and entity 12345 give "bar112345". A found bar supplies its own id, otherwise a random
		// one is used. An Id that is present but empty puts no percentageBarId into the context at
		// all.
		if (parameters.containsKey("Id")) {
			if ((parameters.get("Id") != null) && (!parameters.get("Id").isEmpty())) {
				final String Id = parameters.get("Id") + context.getPageContext().getEntity().getId();
				percentageBar = configurationService.getPercentageBar(Id);
				if (percentageBar!= null) {
					contextMap.put("percentageBarId", percentageBar.getIdPercentageMacro());
				}
				else {
					contextMap.put("percentageBarId", String.valueOf(new Random().nextInt()));
				}
			}
		}else {
			contextMap.put("percentageBarId", String.valueOf(new Random().nextInt()));
		}
		// A non-empty stored colour wins only when backgroundColor is absent, then the parameter,
		// then the default; font size below follows the same order.
		if ((percentageBar != null) && (percentageBar.getPercentageColor() != null) && (!percentageBar.getPercentageColor().isEmpty()) && (!parameters.containsKey("backgroundColor"))) {
			contextMap.put("color", percentageBar.getPercentageColor());
		} else if (parameters.containsKey("backgroundColor")){
			color = parameters.get("backgroundColor");
			contextMap.put("color", color);
		} else {

			contextMap.put("color", "1976D2");
		}

		if ((percentageBar!=null) && (percentageBar.getPercentageFontSize() != null) && (!percentageBar.getPercentageFontSize().isEmpty()) && (!parameters.containsKey("fontSize"))) {
			contextMap.put("fontSize", percentageBar.getPercentageFontSize());
		} else if (parameters.containsKey("fontSize")){
			fontSize = parameters.get("fontSize");
			contextMap.put("fontSize", fontSize);
		} else {

			contextMap.put("fontSize", "14");
		}
		// Description, width and percentage are passed on as strings without parsing; the defaults
		// are a single space, "100" and "0".
		String description;
		if (parameters.containsKey("description")) {
			description = parameters.get("description");
		} else {
			description = " ";
		}

		String width;
		if (parameters.containsKey("width")) {
			width = parameters.get("width");
		} else {
			width = "100";
		}

		String percentage;
		if (parameters.containsKey("percentage")) {
			percentage = parameters.get("percentage");
		} else {
			percentage = "0";
		}

		String storedBgcolor = null;
    String storedFontsize = null;
    if (percentageBar != null) {
      storedBgcolor = percentageBar.getPercentageColor();
			storedFontsize = percentageBar.getPercentageFontSize();
    }
    final String finalBgcolor = storedBgcolor;
    final String finalFontsize = storedFontsize;

    // The raw Id parameter, or "" when absent. It is compared with each macro's Id, so a macro
    // that has no Id never matches.
    String testId = "";
    if (parameters.containsKey("Id")) {
      testId = parameters.get("Id");
    }
    final String finalTestId = testId;

    // Unlike the panel macro, no type check applies. Once the stored values are written as
    // parameters, this condition fails on later renders, so the page is not saved again.
    if ((page != null) && permission && (!parameters.containsKey("backgroundColor")) && (!parameters.containsKey("fontSize"))) {
      final DefaultConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
      // Starts equal to the current body, so a conversion failure leaves it unchanged and the save
      // below is skipped.
      String updatedBody = page.getBodyAsString();
      try {
        // Only "percentage-progress-bar" macros whose Id equals finalTestId get the non-empty
        // stored colour and font size; every other macro is returned as it was.
        updatedBody = xhtmlUtils.updateMacroDefinitions(page.getBodyAsString(), conversionContext, new MacroDefinitionUpdater() {
          @Override
          public MacroDefinition update(MacroDefinition macroDefinition) {
            String macroName = macroDefinition.getName();
						String macroId = macroDefinition.getParameter("Id");
            if ((macroName.equals("percentage-progress-bar")) && ((finalTestId.equals(macroId)))) {
              if ((finalBgcolor!=null) && (!finalBgcolor.isEmpty())) {
                macroDefinition.setTypedParameter("backgroundColor", finalBgcolor );
              }
              if ((finalFontsize != null) && (!finalFontsize.isEmpty()) ) {
                macroDefinition.setTypedParameter("fontSize", finalFontsize);
              }
            }
            return macroDefinition;
          }
        });
      } catch (XhtmlException e) {
        e.printStackTrace();
      }
			// Saves the page as a new version only when the update changed its body; modify sets
			// the new body, so the previous version keeps the old one. Any failure is printed and
			// rendering continues.
			final String newBody = updatedBody;
			if (!newBody.equals(page.getBodyAsString())) {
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
    }
		// These are added after the write-back, so this render uses the parameter values read
		// above.
		contextMap.put("width", width);
		contextMap.put("currentPercentage", percentage);
		contextMap.put("description", description);
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	public BodyType getBodyType() {
		// The macro takes no body.
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

}
