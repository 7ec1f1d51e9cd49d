/*
 * Renders a paged list of the discussions in the current space through a Velocity template,
 * optionally narrowed to pages that carry given labels. Display flags are read from the macro
 * parameters as strings that default to "false". DiscussionDAO loads the first page of matching
 * discussions and counts all matches to derive the number of result pages. Last-comment and
 * last-resolved-comment maps are built from the same first page. Everything goes to the template
 * with the managers, date formats, the space's categories, a random macro id and discussion
 * metadata.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.api.util.SPGUserUtils;
import fr.lanrotec.confluence.plugins.discussion.model.PaginationInfo;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionType;
import fr.lanrotec.confluence.plugins.discussion.model.utils.DiscussionUtils;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionCategoryMapper;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionMapper;
import fr.lanrotec.confluence.plugins.discussion.utils.DiscussionUtilities;
import fr.lanrotec.confluence.plugins.discussion.utils.PaginationUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.velocity.tools.generic.DateTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionList extends LicensedMacro {
    private static final Logger log = LoggerFactory.getLogger(DiscussionList.class);
    /**
     * The names below are the macro parameter keys read in executeWithLicense.
     */
    private static final String LIST_TEMPLATE = "templates/macros/discussionList.vm";
    private static final String LABELS = "labels";
    private static final String TIME_LINE_VIEW = "timeLineView";
    private static final String DISPLAY_LIKES = "displayLikes";
    private static final String DISPLAY_VIEWS = "displayViews";
    private static final String DISPLAY_ANSWERS = "displayAnswers";
    private static final String DISPLAY_CREATION_DATE = "displayCreationDate";
    private static final String DISPLAY_LAST_REPLY = "displayLastReply";
    private static final String DISPLAY_CONTRIBUTORS = "displayContributors";
    /**
     * Flags stay strings, so the template receives "false" or the given parameter text rather than
     * booleans.
     */
    private static final String FALSE = "false";
    public SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy HH:mm");
    private SettingsManager settingsManager;
    private LikeManager likeManager;
    private UserAccessor userAccessor;
    private UserManager userManager;
    private PageManager pageManager;

    @Autowired
    private DiscussionDAO discussionDAO;
    @Autowired
    private CategoryDAO categoryDAO;

    public DiscussionList(final ThirdPartyPluginLicenseStorageManager licenseManager,
                          final PageManager pageManager,
                          final UserAccessor userAccessor,
                          final SettingsManager settingsManager,
                          final LikeManager likeManager,
                          final UserManager userManager
    ) {
        super(licenseManager);
        this.settingsManager = settingsManager;
        this.likeManager = likeManager;
        this.userAccessor = userAccessor;
        this.userManager = userManager;
        this.pageManager = pageManager;
    }

    @Override
    public String executeWithLicense(final Map<String, String> parameters, final String body, final ConversionContext context) throws MacroExecutionException {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
        String spaceKey = context.getSpaceKey();
        // Stays null unless labels are given, and the same value filters both the listed
        // discussions and the count.
        Long[] pageIds = null;
        // The page size must be a positive number: it divides the total below, and zero would
        // throw ArithmeticException.
        Integer maxResultsPerPage = PaginationUtils.getDiscussionListPageSize(spaceKey);
        // A key that is present but mapped to null yields null here, which the labels check below
        // treats like an empty value.
        String labels = parameters.containsKey(LABELS) ? parameters.get(LABELS) : "";
        String timeLineView = parameters.containsKey(TIME_LINE_VIEW) ? parameters.get(TIME_LINE_VIEW) : FALSE;
        String displayLikes = parameters.containsKey(DISPLAY_LIKES) ? parameters.get(DISPLAY_LIKES) : FALSE;
        String displayViews = parameters.containsKey(DISPLAY_VIEWS) ? parameters.get(DISPLAY_VIEWS) : FALSE;
        String displayAnswers = parameters.containsKey(DISPLAY_ANSWERS) ? parameters.get(DISPLAY_ANSWERS) : FALSE;
        String displayCreationDate = parameters.containsKey(DISPLAY_CREATION_DATE) ? parameters.get(DISPLAY_CREATION_DATE) : FALSE;
        String displayLastReply = parameters.containsKey(DISPLAY_LAST_REPLY) ? parameters.get(DISPLAY_LAST_REPLY) : FALSE;
        String displayContributors = parameters.containsKey(DISPLAY_CONTRIBUTORS) ? parameters.get(DISPLAY_CONTRIBUTORS) : FALSE;

        // The label search runs only for non-empty labels; otherwise no page-id restriction is
        // passed on.
        if (labels != null && labels.length() > 0)
            pageIds = SPGSearchUtils.getPagesIdsForLabel("discussion-blueprint", labels, spaceKey);

        // Offset 0 with maxResultsPerPage as the limit returns only the first result page. The
        // entities are mapped to DTOs for the template.
        List<DiscussionDTO> discussionList = discussionDAO.getDiscussionFiltredByDateAndCreatorAndPagesIds(spaceKey, null, null, null, null, null, pageIds, 0, maxResultsPerPage)
                .stream()
                .map(DiscussionMapper::convertDiscussionToDiscussionDTO)
                .collect(Collectors.toList());

        // A failed user lookup is printed and currentUser is omitted; the list still renders.
        try {
            contextMap.put("currentUser", userAccessor.getUserByName(SPGUserUtils.getCurrentUserName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The count uses the same space and page-id filters without paging, so it covers every
        // match behind the list.
        int nbDiscussionsInSpace = discussionDAO.getDiscussionCountFiltredByDateAndCreatorAndPagesIds(spaceKey, null, null, null, null, null, pageIds);
        // Ceiling division of the count by the page size. Example: 45 discussions at 20 per page
        // give 45/20 = 2, and 2*20 = 40 < 45 raises it to 3; exactly 40 stays at 2.
        int nbPages = nbDiscussionsInSpace / maxResultsPerPage;
        if (nbPages * maxResultsPerPage < nbDiscussionsInSpace)
            nbPages++;

        PaginationInfo paginationInfo;
        // With no matches the first argument is 0; otherwise it is 1, the first result page.
        if (nbPages == 0) {
            paginationInfo = new PaginationInfo(0, nbPages, maxResultsPerPage);
        } else {
            paginationInfo = new PaginationInfo(1, nbPages, maxResultsPerPage);
        }

        List<DiscussionCategoryDTO> categories = categoryDAO
                .getAllForSpaceKey(spaceKey, DiscussionCategory.class)
                .stream()
                .map(discussionCategory ->
                        DiscussionCategoryMapper
                                .convertDiscussionCategoryToDiscussionCategoryDTO(discussionCategory))
                .collect(Collectors.toList());

        // Seeding with nanoTime and drawing below 1000000000 gives a value from 0 to 999,999,999
        // that usually differs between renders.
        Random random = new Random(System.nanoTime());
        int id = random.nextInt(1000000000);

        contextMap.put("paginationInfo", paginationInfo);
        contextMap.put("userUtils", new UserUtils());
        contextMap.put("date", new DateTool());
        // New format instances are made for each render, so concurrent renders never share a
        // SimpleDateFormat.
        contextMap.put("dateFormat", new SimpleDateFormat("MMM d, yyyy HH:mm"));
        contextMap.put("simpleDateFormat", new SimpleDateFormat("MMM d, yyyy"));
        contextMap.put("likeManager", likeManager);
        // Both maps rerun the query of the list above with the same filters, offset and limit, so
        // they cover the same first page of discussions as entities rather than DTOs.
        contextMap.put("allLastComment", DiscussionUtils.buildLastCommentMapForDiscussions(discussionDAO.getDiscussionFiltredByDateAndCreatorAndPagesIds(spaceKey, null, null, null, null, null, pageIds, 0, maxResultsPerPage)));
        contextMap.put("allLastResolvedComment", DiscussionUtils.buildLastResolvedCommentMapForDiscussions(discussionDAO.getDiscussionFiltredByDateAndCreatorAndPagesIds(spaceKey, null, null, null, null, null, pageIds, 0, maxResultsPerPage)));
        contextMap.put("maxResultsPerPage", maxResultsPerPage);
        contextMap.put("discussionList", discussionList);
        contextMap.put("baseUrl", baseUrl);
        contextMap.put("spaceKey", spaceKey);
        contextMap.put("pageManager", pageManager);
        contextMap.put("displayAnswers", displayAnswers);
        contextMap.put("displayLikes", displayLikes);
        contextMap.put("displayLastReply", displayLastReply);
        contextMap.put("displayCreationDate", displayCreationDate);
        contextMap.put("displayContributors", displayContributors);
        contextMap.put("labels", labels);
        contextMap.put("timeLineView", timeLineView);
        contextMap.put("displayViews", displayViews);
        contextMap.put("userAccessor", userAccessor);
        contextMap.put("userManager", userManager);
        // Exposed so the template can compare each discussion's type against QUESTION.
        contextMap.put("questionType", DiscussionType.QUESTION);
        contextMap.put("macroId", id);
        contextMap.put("categories", categories);
        contextMap.put("discussionUtilities", new DiscussionUtilities());
        // Metadata is built from the same DTO list shown to the template.
        contextMap.put("discussionPageMetaInfo", new DiscussionUtilities().getDiscussionPageMetadata(discussionList));

        return VelocityUtils.getRenderedTemplate(LIST_TEMPLATE, contextMap);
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
