/*
 * Renders the information panel of a discussion page through a Velocity template. Unless
 * Confluence is in read-only mode, every render adds one view to the page's discussion, recomputes
 * its status from the page's comments and resolved comment ids, and saves it. It then gathers the
 * current user's space-admin, administer and edit permissions, the space's categories and the
 * discussion's metadata into the template context. The read-only flag comes from an
 * AccessModeService looked up through an OSGi ServiceTracker, which afterPropertiesSet opens and
 * destroy closes. Until afterPropertiesSet has run, that field is null and readOnly stays false.
 */
package fr.lanrotec.confluence.plugins.discussion.macros;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.like.LikeManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.license.storage.lib.ThirdPartyPluginLicenseStorageManager;

import fr.lanrotec.confluence.plugins.api.util.SPGUserUtils;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionStatus;
import fr.lanrotec.confluence.plugins.discussion.model.utils.UserUtils;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoriesRestResourceModel;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoryDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionDTO;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionCategoryMapper;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.mappers.DiscussionMapper;
import fr.lanrotec.confluence.plugins.discussion.utils.DiscussionUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.velocity.tools.generic.DateTool;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class DiscussionInfo extends LicensedMacro implements InitializingBean, DisposableBean {
    private final String INFO_TEMPLATE = "templates/macros/discussionInfos.vm";
    private static final String DEFAULT_CATEGORY_NAME = "Undefined";
    private static final DiscussionCategoriesRestResourceModel DEFAULT_CATEGORY = new DiscussionCategoriesRestResourceModel(DEFAULT_CATEGORY_NAME, "CCCCCC", "uncategorized-discussion", -1);

    /**
     * Created in the constructor but only opened in afterPropertiesSet and closed in destroy; it
     * tracks the service by interface name.
     */
    private final ServiceTracker tracker;
    private SettingsManager settingsManager;
    private PageManager pageManager;
    private LikeManager likeManager;
    private UserAccessor userAccessor;
    private PermissionManager permissionManager;
    /**
     * Both DAOs are field-injected by Spring, so they are not yet available in the constructor.
     */
    @Autowired
    private DiscussionDAO discussionDAO;
    @Autowired
    private CategoryDAO categoryDAO;
    private AccessModeService accessModeService;


    public DiscussionInfo(final ThirdPartyPluginLicenseStorageManager licenseManager,
                          final UserAccessor userAccessor,
                          final SettingsManager settingsManager,
                          final PageManager pageManager,
                          final LikeManager likeManager,
                          final PermissionManager permissionManager,
                          final BundleContext bundleContext) {
        super(licenseManager);
        this.settingsManager = settingsManager;
        this.pageManager = pageManager;
        this.likeManager = likeManager;
        this.userAccessor = userAccessor;
        this.permissionManager = permissionManager;
        this.accessModeService = accessModeService;
        // A null filter means the tracker follows only services registered under this interface
        // name.
        tracker = new ServiceTracker(bundleContext, "com.atlassian.confluence.api.service.accessmode.AccessModeService", null);
    }

    @Override
    public String executeWithLicense(final Map<String, String> parameters, final String body, final ConversionContext context) throws MacroExecutionException {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        String baseUrl = this.settingsManager.getGlobalSettings().getBaseUrl();
        String spaceKey = context.getSpaceKey();
        AuthenticatedUserThreadLocal.get();

        // Defaults to writable when no access-mode service was found, so views and status are then
        // always updated.
        boolean readOnly = false;
        if(this.accessModeService != null) {
            readOnly = this.accessModeService.isReadOnlyAccessModeEnabled();
        }

        // No page is found for a blog post or an unsaved draft: that content has no discussion.
        Page page = pageManager.getPage(context.getSpaceKey(), context.getPageContext().getPageTitle());
        Discussion discussion = page == null ? null : discussionDAO.getDiscussionForPageId(page.getId());

        // A discussion is non-null only when the page was found (see the lookup above), so
        // page.getComments() below cannot hit a null page.
        if (!readOnly && discussion != null) {
            // Each execution counts as one view, so every render of the panel increments it,
            // including repeated renders for the same user.
            discussion.setViews(discussion.getViews() + 1);
            // Status rules: no comments gives NEW; comments plus at least one resolved comment id
            // gives RESOLVED; comments with no resolved id gives IN_DISCUSS. Example: three
            // comments and an empty resolved id list give IN_DISCUSS.
            if (page.getComments().size() > 0) {
                if (discussion.getResolvedCommentsId() != null && !discussion.getResolvedCommentsId().isEmpty()) {
                    discussion.setStatus(DiscussionStatus.RESOLVED);
                } else {
                    discussion.setStatus(DiscussionStatus.IN_DISCUSS);
                }
            } else {
                discussion.setStatus(DiscussionStatus.NEW);
            }
            // Persists both the new view count and the recomputed status, so the status follows
            // comments being added or removed at the next render.
            discussion.save();
        }

        // If the user lookup throws, the stack trace is printed and currentUser is left out of the
        // context; the panel still renders.
        try {
            contextMap.put("currentUser", userAccessor.getUserByName(SPGUserUtils.getCurrentUserName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These two managers are fetched from the container on each render rather than passed to
        // the constructor.
        SpacePermissionManager spacePermissionManager = (SpacePermissionManager)ContainerManager.getComponent("spacePermissionManager");
        SpaceManager spaceManager = (SpaceManager)ContainerManager.getComponent("spaceManager");
        // Space admin means holding the SETSPACEPERMISSIONS permission on the current space.
        boolean spaceAdmin = spacePermissionManager.hasPermission("SETSPACEPERMISSIONS", spaceManager.getSpace(spaceKey), userAccessor.getUserByName(SPGUserUtils.getCurrentUserName()));
        // Both checks use the user bound to the current request thread and the space of the render
        // context.
        boolean admin = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, spaceManager.getSpace(spaceKey));
        boolean canEdit = permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, spaceManager.getSpace(spaceKey));
        System.out.println(canEdit);
        // The template's category list is built from these stored categories only.
        List<DiscussionCategory> categories = categoryDAO.getAllForSpaceKey(spaceKey, DiscussionCategory.class);
        List<DiscussionCategoriesRestResourceModel> categoriesList = new ArrayList<>();
        for (DiscussionCategory discussionCategory : categories) {
            categoriesList.add(new DiscussionCategoriesRestResourceModel(discussionCategory.getName(), discussionCategory.getColor(), discussionCategory.getLabel(), discussionCategory.getID()));
        }

        categoriesList.add(DEFAULT_CATEGORY);

        DiscussionDTO discussionDTO = DiscussionMapper.convertDiscussionToDiscussionDTO(discussion);
        List<DiscussionCategoryDTO> categoriesDTO = categories.stream()
                .map(DiscussionCategoryMapper::convertDiscussionCategoryToDiscussionCategoryDTO)
                .collect(Collectors.toList());
        // The metadata helper takes a list, so the single discussion is wrapped in a one-element
        // list, or an empty one when there is no discussion.
        Map<String, Map<String, Object>> metadatMap = new DiscussionUtilities().getDiscussionPageMetadata(
                discussionDTO == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(discussionDTO)));

        contextMap.put("isSpaceAdmin", spaceAdmin);
        contextMap.put("isConfluenceAdmin", admin);
        contextMap.put("canEdit", canEdit);
        // Helper instances are passed so the template can call their methods.
        contextMap.put("userUtils", new UserUtils());
        contextMap.put("baseUrl", baseUrl);
        contextMap.put("spaceKey", spaceKey);
        contextMap.put("pageManager", pageManager);
        contextMap.put("likeManager", likeManager);
        contextMap.put("discussion", discussionDTO);
        contextMap.put("date", new DateTool());
        contextMap.put("listCategories", categoriesDTO);
        // The key is capitalised, so the template must refer to it by exactly this name.
        contextMap.put("ReadOnly", readOnly);
        contextMap.put("discussionUtilities", new DiscussionUtilities());
        contextMap.put("discussionPageMetaInfo", metadatMap);


        return VelocityUtils.getRenderedTemplate(INFO_TEMPLATE, contextMap);
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    /**
     * Opens the tracker and takes the service present at this moment. getService returns null when
     * none is registered, which leaves readOnly false on every render.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        tracker.open();
        accessModeService = (AccessModeService)tracker.getService();
    }

    @Override
    public final void destroy() {
        tracker.close();
    }
}
