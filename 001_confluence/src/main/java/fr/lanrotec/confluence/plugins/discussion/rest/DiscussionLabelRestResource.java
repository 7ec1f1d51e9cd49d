/*
 * Serves REST endpoints under /labels that list the distinct labels on a space's discussion pages,
 * leaving out labels that belong to categories. Both endpoints search pages tagged
 * "discussion-blueprint" through SPGSearchUtils, read only the pages grouped under the requested
 * space key, and walk their labels. Each label name is emitted once, and names produced by
 * getCategoriesLabels are skipped. The second endpoint also skips the "discussion-blueprint" label
 * itself.
 */
package fr.lanrotec.confluence.plugins.discussion.rest;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.CategoryDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.DiscussionCategory;
import fr.lanrotec.confluence.plugins.discussion.rest.dto.DiscussionLabelModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@AnonymousAllowed
@Path("/labels")
public class DiscussionLabelRestResource {
    private PageManager pageManager;

    private CategoryDAO categoryDAO;

    /**
     * The marker label that both searches use; the second endpoint also removes it from its
     * output.
     */
    public static final String DISCUSSION_BLUEPRINT_DEFAULT_LABEL = "discussion-blueprint";

    @Inject
    public DiscussionLabelRestResource(final PageManager pageManager,
                                       final CategoryDAO categoryDAO) {
        this.pageManager = pageManager;
        this.categoryDAO = categoryDAO;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{key}")
    public Response getDiscussionLabelsExcludingCategories(@PathParam("key") String spaceKey,
                                                           @QueryParam("all") String getDefaultCategory) {
        // The result maps space keys to pages, and only the entry for spaceKey is read below. A
        // missing entry yields an empty list.
        Map<String, List<Page>> objectsBySpace =
                SPGSearchUtils.searchAllPagesForLabels(DISCUSSION_BLUEPRINT_DEFAULT_LABEL, null);

        List<DiscussionLabelModel> labelsList = new ArrayList<DiscussionLabelModel>();

        List<String> listCategoryLabels = this.getCategoriesLabels(spaceKey);

        // Records emitted names so that each name is returned once, with the id and display title
        // of its first occurrence.
        List<String> labels = new ArrayList<String>();

        if (objectsBySpace.get(spaceKey) != null) {
            for (Page discussionPage : objectsBySpace.get(spaceKey)) {
                for (Label label : discussionPage.getLabels()) {
                    // Example: pages labelled {faq, discussion-hr} and {faq, tips}, with a
                    // category whose label is "hr", give faq and tips.
                    if (!(labels.contains(label.getName())) && !(listCategoryLabels.contains(label.getName()))) {
                        labelsList.add(new DiscussionLabelModel(label.getId(), label.getName(), label.getDisplayTitle()));
                        labels.add(label.getName());
                    }
                }
            }

        }

        return Response.ok(labelsList).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/discussionlabels/{key}")
    public Response getDiscussionLabelsExcludingCategoriesAndDefaultLabel(@PathParam("key") String spaceKey) {
        Map<String, List<Page>> objectsBySpace =
                SPGSearchUtils.searchAllPagesForLabels(DISCUSSION_BLUEPRINT_DEFAULT_LABEL, null);

        List<DiscussionLabelModel> labelsList = new ArrayList<DiscussionLabelModel>();

        List<String> listCategoryLabels = this.getCategoriesLabels(spaceKey);

        Label defaultLabel = new Label(DISCUSSION_BLUEPRINT_DEFAULT_LABEL);
        // The list is built fresh on each call, so adding to it here does not affect other
        // requests, and the check avoids a duplicate entry.
        if (!listCategoryLabels.contains(defaultLabel.getName())) {
            listCategoryLabels.add(defaultLabel.getName());
        }

        List<String> labels = new ArrayList<String>();

        if (objectsBySpace.get(spaceKey) != null) {
            for (Page discussionPage : objectsBySpace.get(spaceKey)) {
                for (Label label : discussionPage.getLabels()) {
                    if (!(labels.contains(label.getName())) && !(listCategoryLabels.contains(label.getName()))) {
                        labelsList.add(new DiscussionLabelModel(label.getId(), label.getName(), label.getDisplayTitle()));
                        labels.add(label.getName());
                    }
                }
            }

        }

        return Response.ok(labelsList).build();
    }

    private List<String> getCategoriesLabels(String spaceKey) {
        // Returns a new mutable list. It always starts with the default category's label, followed
        // by "discussion-" plus each category label; category label "hr" becomes "discussion-hr".
        List<String> listCategoriesLabels = new ArrayList<String>();
        listCategoriesLabels.add("uncategorized-discussion");

        List<DiscussionCategory> categories = categoryDAO.getAllForSpaceKey(spaceKey, DiscussionCategory.class);
        for (DiscussionCategory category : categories) {
            listCategoriesLabels.add("discussion-" + category.getLabel());
        }
        return listCategoriesLabels;
    }
}
