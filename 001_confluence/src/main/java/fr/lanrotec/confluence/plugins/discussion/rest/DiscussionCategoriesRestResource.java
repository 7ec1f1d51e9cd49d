/*
 * Serves REST endpoints under /categories that list a space's discussion categories and check
 * whether a page title can be used for a category. Categories come from CategoryDAO. Each one is
 * matched with the page in the space whose title equals the category name, and that page's labels
 * show whether it is a category index page. Results are wrapped as
 * DiscussionCategoriesRestResourceModel, and one fixed "Undefined" entry is appended when
 * requested.
 */
package fr.lanrotec.confluence.plugins.discussion.rest;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoriesRestResourceModel;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Lets requests without a logged-in user reach these endpoints.
 */
@AnonymousAllowed
@Path("/categories")
public class DiscussionCategoriesRestResource {

    private final static String DEFAULT_CATEGORY_NAME = "Undefined";

    /**
     * A single shared instance is appended to responses. Its label "uncategorized-discussion" is
     * also the first label that DiscussionLabelRestResource excludes from its label lists.
     */
    private final static DiscussionCategoriesRestResourceModel DEFAULT_CATEGORY = new DiscussionCategoriesRestResourceModel(DEFAULT_CATEGORY_NAME, "CCCCCC", "uncategorized-discussion", -1);

    private CategoryDAO categoryDAO;

    private DiscussionDAO discussionDAO;

    private PageManager pageManager;

    private LabelManager labelManager;

    /**
     * Class constructor
     */
    @Inject
    public DiscussionCategoriesRestResource(final PageManager pageManager, final LabelManager labelManager, final CategoryDAO categoryDAO, final DiscussionDAO discussionDAO) {
        this.pageManager = pageManager;
        this.labelManager = labelManager;
        this.categoryDAO = categoryDAO;
        this.discussionDAO = discussionDAO;
    }

    /**
     * Return all discussion's categories tags for a space key
     *
     * @param spaceKey The space key to be used for the search
     * @return A list of DiscussionCategoriesRestResourceModel
     * @see fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionCategoriesRestResourceModel
     */
    @GET
    @Produces (MediaType.APPLICATION_JSON)
    @Path("/{key}")
    public Response getAllCategoriesBasedOnSpaceKey(@PathParam("key") String spaceKey, @QueryParam("all") String getDefaultCategory) {
        List<DiscussionCategory> allCategories = categoryDAO.getAllForSpaceKey(spaceKey, DiscussionCategory.class);
        List<DiscussionCategoriesRestResourceModel> wrapperList = new ArrayList<DiscussionCategoriesRestResourceModel>();
        for (DiscussionCategory c : allCategories) {
            // True when at least one discussion in this space uses the category.
            boolean found = discussionDAO.isExistingDiscussionWithCategory(spaceKey, c);
            // The lookup is by page title, so a category called "Sales" matches the page titled
            // "Sales" in the same space.
            Page page = pageManager.getPage(spaceKey, c.getName());
            boolean isPageCategory = false;
            if (page != null) {
                List<Label> labels = page.getLabels();
                if (labels != null) {
                    for (Label label : labels) {
                        if (label.getName().equals("discussion-category-page")) {
                            isPageCategory = true;
                            break;
                        }
                    }
                }

            }
            // Skip unused categories whose page exists but is not a category page
            if (!found && page != null && !isPageCategory) {
                continue;
            }

            // Kept cases include: a used category, even when its title page is unrelated; an
            // unused category with no page; and an unused category whose page carries
            // "discussion-category-page".
            wrapperList.add(new DiscussionCategoriesRestResourceModel(c.getName(), c.getColor(), c.getLabel(), c.getID()));
        }

        // Any value, even an empty "?all=", adds the default entry. The entry is left out only
        // when the parameter is absent.
        if (getDefaultCategory != null) {
            wrapperList.add(DEFAULT_CATEGORY);
        }

        return Response.ok(wrapperList).build();
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/checkDiscussionCategory")
    public String checkExistingPageForThisCategory(@QueryParam(value = "spacekey") final String spacekey, @QueryParam(value = "newCategoryLabel") final String newCategoryLabel) {
        // The category label is used as a page title. The reply is "success" when no such page
        // exists or it is a category page, and "error" otherwise.
        Page foundedPage = pageManager.getPage(spacekey, newCategoryLabel);
        if (foundedPage == null) {
            return "success";
        } else if (foundedPage.getLabels().contains(new Label("discussion-category-page"))) {
            return "success";
        } else {
            return "error";
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/all")
    public Response getAllCategoriesBySpaceKey(@QueryParam("spaceKey") final String spaceKey, @QueryParam("query") String query) {
        List<DiscussionCategory> allCategories = categoryDAO.getAllForSpaceKey(spaceKey, DiscussionCategory.class);
        List<DiscussionCategoriesRestResourceModel> wrapperList = new ArrayList<DiscussionCategoriesRestResourceModel>();

        for (DiscussionCategory category : allCategories) {
            Page category_index_page = pageManager.getPage(spaceKey, category.getName());
            // Unlike the space-key endpoint, a conflicting page excludes the category even if
            // discussions use it, and no discussion lookup is made.
            if (category_index_page != null && !category_index_page.getLabels().contains(new Label("discussion-category-page"))) {
                continue;
            }

            // Matches case-insensitive substrings, so query "dev" keeps "Development", and a
            // missing query keeps every remaining category.
            if (query == null || category.getName().toLowerCase().contains(query.toLowerCase())) {
                wrapperList.add(new DiscussionCategoriesRestResourceModel(category.getName(), category.getColor(), category.getLabel(), category.getID()));
            }
        }

        // Appended on every call, after the query filter, so even a query matching nothing still
        // returns the "Undefined" entry.
        wrapperList.add(DEFAULT_CATEGORY);

        return Response.ok(wrapperList).build();
    }
}
