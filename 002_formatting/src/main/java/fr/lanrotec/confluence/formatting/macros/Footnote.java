/*
 * Renders one footnote marker by reading the stored storage-format body of the page that contains
 * it. Regular expressions pull every data and note parameter value out of that raw XHTML. Each
 * list is then joined into a "$*"-separated string. This macro's footnote number is the 1-based
 * position of its own data among the collected data values. The template receives that number, the
 * data, and both joined lists.
 */
package fr.lanrotec.confluence.formatting.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;

import fr.lanrotec.confluence.formatting.servlet.LicensedMacro;
import fr.lanrotec.confluence.formatting.utilities.FormattingUtilities;

import java.util.ArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class Footnote extends LicensedMacro 
{	
	private final String TEMPLATE = "macros/sfa/footnote.vm";
	

	
	@ComponentImport
	private final PageManager pageManager;
	
	private I18nResolver i18nResolver;
	
	
	public Footnote(@ComponentImport final PluginLicenseManager licenseManager,
            final PageManager pageManager,
            I18nResolver i18nResolver,
            @ComponentImport TemplateRenderer templateRenderer) {

		super(licenseManager,i18nResolver,templateRenderer);
	
	    this.pageManager = pageManager;
		
		
	}
	
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
		
		Map contextMap = MacroUtils.defaultVelocityContext();
		ArrayList<String> listenotes = new ArrayList<String>();
		ArrayList<String> listedata = new ArrayList<String>();

		String data = "";
		String note = "";
		String listdatastring = "";
		String listnotestring = "";
		int nbrdata = 0;
		if(parameters.containsKey("data")){
			data = parameters.get("data");
		}
		if(parameters.containsKey("note")){
			note = parameters.get("note");
		}

		Page currentPage = pageManager.getPage(context.getSpaceKey(),context.getPageContext().getPageTitle());		
		// Content that is no page of the space (a blog post, a preview) gives its own body.
		String bodyContent = (currentPage != null ? currentPage : context.getPageContext().getEntity()).getBodyContent().getBody();
		int nbrnotes = StringUtils.countOccurrencesOf(bodyContent, "<ac:parameter ac:name=\"note\">");
		int indexstart = bodyContent.indexOf("<ac:parameter ac:name=\"data\">");
		// The search text is run through customEscape so it matches the form of values in the
		// stored body. If this macro's data is not found, both lists stay empty and the counter
		// stays 0.
		indexstart = bodyContent.indexOf("<ac:parameter ac:name=\"data\">"+FormattingUtilities.customEscape(data));
		String bodydata = "";
		if(indexstart != -1){
			bodydata = bodyContent.substring(0, indexstart);
			listenotes = new ArrayList<String>();
			listedata = new ArrayList<String>();
			// The lazy group stops at the next '<', which is where the parameter element closes,
			// so each match captures exactly one value.
			Pattern patternNote = Pattern.compile("<ac:parameter ac:name=\"note\">(.*?)<");
			Pattern patternData = Pattern.compile("<ac:parameter ac:name=\"data\">(.*?)<");
			
			// Both matchers scan the whole body, not just the part before this macro, so the lists
			// hold every note and every data value in page order.
			Matcher matcherNote = patternNote.matcher(bodyContent);
			Matcher matcherData = patternData.matcher(bodyContent);
				while (matcherNote.find()) {
				listenotes.add(FormattingUtilities.customEscape(matcherNote.group(1)));
			}
			while (matcherData.find()) {
				listedata.add(FormattingUtilities.customEscape(matcherData.group(1)));
			}
			listdatastring = "";
			// Each entry is followed by "$*", so data values "a" and "b" give "a$*b$*", including
			// a trailing separator.
			for(String tempdata : listedata){
				listdatastring += tempdata+"$*";
			}
			listnotestring = "";
			for(String tempnote : listenotes){
				listnotestring += tempnote+"$*";
				
			}
		}
		
		// The list holds each data escaped once more than the body stores it (escaped once).
		int index = listedata.indexOf(FormattingUtilities.customEscape(FormattingUtilities.customEscape(data)));
		
		// Duplicate data values all resolve to the first match. For example, the data list [x, y,
		// x] gives the counter 1 to both x footnotes.
		if(index != -1){
			nbrdata = index+1;
		}
		
		
		contextMap.put("data",data);
		contextMap.put("compteur", nbrdata);
		contextMap.put("listnotestring", listnotestring);
		contextMap.put("listdatastring", listdatastring);

		
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	   
	}

	

	@Override
	public Macro.BodyType getBodyType() {
		return Macro.BodyType.NONE;
	}

	@Override
	public Macro.OutputType getOutputType() {
		return Macro.OutputType.INLINE;
	}
	
	

}
