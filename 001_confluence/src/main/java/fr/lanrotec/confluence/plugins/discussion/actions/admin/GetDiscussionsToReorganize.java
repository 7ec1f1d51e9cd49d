/*
 * Builds the list of a space's discussions that match the categories and labels an admin selected,
 * and turns each into a DiscussionResult row for the view. execute splits the comma-separated
 * listCategories and listLabels parameters. With categories, it asks DiscussionDAO for their
 * discussions and, if labels are also given, keeps those whose page carries at least one of them.
 * With labels alone, it searches pages per label and maps them back to discussions. Each match is
 * converted by getDiscussionResult and appended to the results field, which the view reads through
 * getResults.
 */
package fr.lanrotec.confluence.plugins.discussion.actions.admin;

import com.atlassian.bonnie.Searchable;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.core.filters.ServletContextThreadLocal;

import fr.lanrotec.confluence.macros.discussion.model.DiscussionResult;
import fr.lanrotec.confluence.plugins.api.util.SPGSearchUtils;
import fr.lanrotec.confluence.plugins.discussion.model.dao.impl.DiscussionDAO;
import fr.lanrotec.confluence.plugins.discussion.model.entities.Discussion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;

public class GetDiscussionsToReorganize extends AbstractSpaceAction {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Formats creation dates as a two-digit day, two-digit month and four-digit year, separated by
	 * hyphens.
	 */
	SimpleDateFormat dmyFormat = new SimpleDateFormat("dd-MM-yyyy");

	private final transient SpaceManager spaceManager;
	@Autowired
	private DiscussionDAO discussionDAO;
	private PageManager pageManager;
	/**
	 * Page ids already mapped to discussions during a label-only search; it is shared across all
	 * labels, so a page tagged with two selected labels is added once.
	 */
	List<Long> listDiscussionsUnique = new ArrayList<Long>();

	/**
	 * Copied from the request together with listLabelsByName so the view can read them; neither
	 * takes part in the filtering.
	 */
	private String listCategoriesByName = "";
	private String listLabelsByName = "";
	private List<DiscussionResult> results = new ArrayList<DiscussionResult>();
	public String spaceKey;

	public GetDiscussionsToReorganize(SpaceManager spaceManager,
			PageManager pageManager) {
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
	}

	public int errorCode = 0;

	@Override
	public String execute() throws Exception {

		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		this.spaceKey = request.getParameter("key");

		String listCategories = request.getParameter("listCategories");
		String listLabels = request.getParameter("listLabels");

		this.listCategoriesByName = request.getParameter("listCategoriesByName");
		this.listLabelsByName = request.getParameter("listLabelsByName");

		
		// Both parameters must be present, since split on null throws NullPointerException. An
		// empty parameter splits into one empty element, which is why the branches below test the
		// raw strings with isEmpty rather than the array lengths.
		String[] categories = listCategories.split(",");
		String[] labels = listLabels.split(",");

		ArrayList<Label> listLabs = new ArrayList<Label>();
		for (int i = 0; i < labels.length; i++) {

			listLabs.add(new Label(labels[i]));
		}

		List<Discussion> finalListDiscussions = new ArrayList<Discussion>();
		// When neither list is given, finalListDiscussions stays empty and the view gets no rows.
		if (!listCategories.isEmpty()) {
			List<Discussion> listDiscussionsBasedOnCategories = discussionDAO
					.getAllDiscussionsFiltredByCategory(categories, spaceKey);
			if (!listLabels.isEmpty()) {
				for (Discussion discussion : listDiscussionsBasedOnCategories) {
					// Labels are combined with OR, so one matching label is enough; the contains
					// check keeps a discussion from being added twice.
					if (pageManager.getPage(discussion.getPageId()) != null
							&& pageManager.getPage(discussion.getPageId())
									.getLabels() != null
							&& (listContainsLabel(
									labels,
									pageManager.getPage(discussion.getPageId())
											.getLabels()))
							&& !finalListDiscussions.contains(discussion)) {
						finalListDiscussions.add(discussion);
					}
				}
			} else {
				finalListDiscussions.addAll(listDiscussionsBasedOnCategories);
			}
		} else {
			if (!listLabels.isEmpty()) {
				for (int i = 0; i < labels.length; i++) {
					// One search per label, each scoped to the space; results overlap when a page
					// carries several labels, and createDiscussionListBasedOnLabels drops the
					// repeats.
					List<Searchable> listDiscussions = SPGSearchUtils.searchPagesForLabels(null,
							labels[i], spaceKey);
					finalListDiscussions
							.addAll(createDiscussionListBasedOnLabels(listDiscussions));
				}
			}
		}

		getDiscussionsResults(finalListDiscussions);
		return SUCCESS;
	}

	private boolean listContainsLabel(String[] labels,
			List<Label> listLabelsDiscussion) {

		// Builds a Label from each selected name and relies on Label equality in List.contains to
		// match it against the page's labels.
		for (int i = 0; i < labels.length; i++) {
			Label label = new Label(labels[i]);

			if (listLabelsDiscussion.contains(label))
				return true;
		}

		return false;
	}

	private List<DiscussionResult> getDiscussionsResults(
			List<Discussion> discussions) {
		for (Iterator<Discussion> iterator = discussions.iterator(); iterator
				.hasNext();) {
			Discussion d = iterator.next();
			// Null entries are skipped, so a page with no matching discussion record produces no
			// row.
			if (d != null) {
				this.results.add(getDiscussionResult(d));
			}
		}
		return this.results;
	}

	private List<Discussion> createDiscussionListBasedOnLabels(
			List<Searchable> listDiscussions) {
		List<Discussion> discussions = new ArrayList<Discussion>();
		for (Iterator<Searchable> iterator = listDiscussions.iterator(); iterator
				.hasNext();) {
			Searchable discussion = iterator.next();

			if (!this.listDiscussionsUnique.contains(discussion.getId())) {
				Discussion discussionFromDB = discussionDAO
						.getDiscussionForPageId(discussion.getId());

				discussions.add(discussionFromDB);
				this.listDiscussionsUnique.add(discussion.getId());
			}

		}
		return discussions;
	}

	private DiscussionResult getDiscussionResult(Discussion d) {
		Page discussionPage = this.pageManager.getPage(d.getPageId());
		DiscussionResult result = new DiscussionResult();
		result.setPageID(d.getPageId());
		result.setTitle(discussionPage.getDisplayTitle());

		// Uncategorized discussions get the grey colour "#AFAFAF" and, further down, the category
		// name "Undefined".
		if (d.getCategory() == null) {
			result.setColor("#AFAFAF");
		} else {
			result.setColor(d.getCategory().getColor());
		}

		String labelsList = "";
		if (!discussionPage.getLabels().isEmpty()) {
			for (Iterator<Label> iterator = discussionPage.getLabels()
					.iterator(); iterator.hasNext();) {
				Label l = iterator.next();
				// Each label is followed by a comma, e.g. labels "a" and "b" give "a,b,"; the
				// trailing comma is cut below to leave "a,b".
				labelsList += l.getDisplayTitle() + ",";
			}

		}

		if (!labelsList.isEmpty()) {
			String lastChar = labelsList.substring(labelsList.length() - 1);
			if (lastChar.equals(","))
				labelsList = labelsList
						.substring(0, labelsList.length() - 1);

		}
		
		result.setLabels(labelsList);
		result.setCreationDate(dmyFormat.format(d	
				.getCreationDate()));

		String categoryName = "";
		if (d.getCategory() == null) {
			categoryName = "Undefined";
		} else {
			categoryName = d.getCategory().getName();
		}

		result.setCategory(categoryName);

		return result;
	}

	public SpaceManager getSpaceManager() {
		return spaceManager;
	}

	public String getSpaceKey() {
		return spaceKey;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<DiscussionResult> getResults() {
		return this.results;
	}

	public void setResults(List<DiscussionResult> results) {
		this.results = results;
	}

	public String getListCategoriesByName() {
		return listCategoriesByName;
	}

	public void setListCategoriesByName(String listCategoriesByName) {
		this.listCategoriesByName = listCategoriesByName;
	}

	public String getListLabelsByName() {
		return listLabelsByName;
	}

	public void setListLabelsByName(String listLabelsByName) {
		this.listLabelsByName = listLabelsByName;
	}
	
}
