/*
 * Renders a per-space discussion summary, optionally narrowed to pages matching a labels
 * parameter. Each category of the space is mapped to a DTO and paired with its discussion count.
 * Overall statistics come from the same DAO with the same page ids. Both results go into the
 * Velocity context for the summary template.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionStatsUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionCategoryMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionSummary extends LicensedMacro {

	private static final String TEMPLATE = "templates/macros/discussionSummary.vm";
	
	@Autowired
	private CategoryDAO categoryDAO;

	@Autowired
	private DiscussionDAO discussionDAO;

	public DiscussionSummary(ThirdPartyPluginLicenseStorageManager licenseManager) {
		super(licenseManager);
	}
	
	@Override
	public String executeWithLicense(Map<String, String> parameters, String body,
			ConversionContext context) throws MacroExecutionException 
	{
		Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
		String spaceKey = context.getSpaceKey();
		// Stays null unless a non-empty labels value is given; the null is passed unchanged to
		// both the per-category count and the stats call.
		Long[] pageIds = null;
		String labels = "";
		if (parameters.containsKey("labels"))
		{
			labels=parameters.get("labels");
		}
		// Covers an absent key, a key mapped to null and an empty string, so only a real label
		// value triggers the search.
		if (labels != null && labels.length()>0)
		{
			// Collects page ids for the given labels within the space, with "discussion-blueprint"
			// as the first search argument.
			pageIds = SPGSearchUtils.getPagesIdsForLabel("discussion-blueprint", labels, spaceKey);
		}
		// One count per category of the space; the DAO receives the category entity while the map
		// keeps its DTO form for the template.
		Map<DiscussionCategoryDTO, Integer> countCat = new HashMap<DiscussionCategoryDTO, Integer>();
		List<DiscussionCategory> categories = categoryDAO.getAllForSpaceKey(spaceKey,DiscussionCategory.class);
		for (DiscussionCategory cat : categories)
		{
			countCat.put(DiscussionCategoryMapper.convertDiscussionCategoryToDiscussionCategoryDTO(cat), discussionDAO.getDiscussionCountPerCategory(spaceKey, cat, pageIds));
		}
		contextMap.put("countCat", countCat);
		// Uses the same pageIds as the category counts, so the stats and the per-category figures
		// cover the same set of pages.
		contextMap.put("discussionStats", DiscussionStatsUtils.getDiscussionStatsForSpace(discussionDAO, spaceKey, pageIds));
		return VelocityUtils.getRenderedTemplate(TEMPLATE, contextMap);
	}

	@Override
	public BodyType getBodyType() {
		return BodyType.NONE;
	}

	@Override
	public OutputType getOutputType() {
		return OutputType.BLOCK;
	}

}
