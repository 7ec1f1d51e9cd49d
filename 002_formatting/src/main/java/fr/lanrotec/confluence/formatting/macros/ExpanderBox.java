/*
 * Renders a rich-text box through the ExpanderBox.vm Velocity template. executeWithLicense reads
 * the box parameters (colour, id, title, font size, font colour) and turns the size keyword into
 * an inline CSS rule. It also records whether the current user may edit the page that holds the
 * macro. All of this goes into a fresh default Velocity context together with the body, and the
 * macro renders inline.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;

import java.util.Map;

public class ExpanderBox extends LicensedMacro {
	
	private static final String MACRO_TEMPLATE = "macros/sfa/ExpanderBox.vm";
	
	/**
	 * Used together with pageManager to work out the "permission" flag that the template receives.
	 */
	private PermissionManager permissionManager;
	
	
	@ComponentImport
	private PageManager pageManager;
	
	private I18nResolver i18nResolver;

	public ExpanderBox(@ComponentImport final PluginLicenseManager licenseManager,			
			PermissionManager permissionManager,
			PageManager pageManager,
			I18nResolver i18nResolver,
			@ComponentImport TemplateRenderer templateRenderer) {

		super(licenseManager,i18nResolver,templateRenderer);		
		this.permissionManager = permissionManager;
		this.pageManager = pageManager;
		
	}
	
	
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		
		Map<String, Object> ctx = MacroUtils.defaultVelocityContext();
		
		String spaceKey = context.getSpaceKey();
		long pageId = context.getPageContext().getEntity().getId();
		
		String paramboxColor = null;
		if(parameters.containsKey("paramboxColor")){
			paramboxColor = parameters.get("paramboxColor");
		}
		
		// With no paramboxId the title serves as the id, so two boxes with the same title share an
		// id. When neither parameter is given, the id is null.
		String paramboxId = "";
		if(parameters.containsKey("paramboxId")){
			paramboxId = parameters.get("paramboxId");
		} else{
			paramboxId = parameters.get("paramboxTitle");
		}
		ctx.put("paramboxId", paramboxId);
		
		
		String paramboxTitle = "";
		if(parameters.containsKey("paramboxTitle")){
			paramboxTitle = parameters.get("paramboxTitle");
		}
		

		// Only "small", "medium" and "big" produce a rule (12px, 18px, 24px). Any other value
		// leaves sizefontClass empty while sizeFont keeps the raw value. An absent parameter
		// leaves sizeFont null.
		String sizefontClass = "";
		String sizefont = null;
		
		if(parameters.containsKey("sizefont")){
			sizefont = parameters.get("sizefont");
			if(sizefont.equals("small"))
				sizefontClass = "font-size: 12px;";
			else if(sizefont.equals("medium"))
				sizefontClass = "font-size: 18px;";
			else if(sizefont.equals("big"))
				sizefontClass = "font-size: 24px;";
		}
		
		
		String paramboxFontColor = "";
		
		if(parameters.containsKey("paramboxFontColor")){
			paramboxFontColor = parameters.get("paramboxFontColor");
			
		}
		
		// Anonymous viewers get permission false without any lookup. A logged-in user is checked
		// for EDIT on the page found by the space key and page title of the current context.
		ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
		if (currentUser != null) {
			boolean testPermission = permissionManager.hasPermission(currentUser,
					Permission.EDIT,
					pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle()));
			ctx.put("permission", testPermission);
		} else {
			ctx.put("permission", false);
		}
		
		
		ctx.put("body", body);
		ctx.put("fontColor", paramboxFontColor);
		ctx.put("sizeFont", sizefont);
		ctx.put("sizefontClass", sizefontClass);
		ctx.put("paramboxTitle", paramboxTitle);
		ctx.put("paramboxColor", paramboxColor);
		
		return VelocityUtils.getRenderedTemplate(MACRO_TEMPLATE, ctx);
	   
	}

	@Override
	public Macro.BodyType getBodyType() {
		
		return Macro.BodyType.RICH_TEXT;
	}

	@Override
	public Macro.OutputType getOutputType() {
		
		return Macro.OutputType.INLINE;
	}
}
