/*
 * Sets a status on a Confluence page from the pageId and status request parameters, after checking
 * that the current user may edit that page. It stores the status, the user name and a formatted
 * timestamp in Bandana under the SPpageStatus context, keyed by page id. It then rewrites every
 * page-status macro in the page body with the same three values and saves the result as a new page
 * version. The lien field ends up holding the page's view URL for the result view to read.
 */
package fr.lanrotec.confluence.formatting.actions;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionUpdater;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.user.User;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePageStatus extends ConfluenceActionSupport {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory
			.getLogger(ChangePageStatus.class);
	/**
	 * Set by execute to the base URL plus the viewpage path of the processed page, and exposed
	 * through getLien and setLien.
	 */
	String lien;
	private BandanaManager bandanaManager;
	@ComponentImport
	private PageManager pageManager;
	@ComponentImport
	private XhtmlContent xhtmlUtils;
	@ComponentImport
	private UserAccessor userAccessor;
	@ComponentImport
	private LocaleManager localeManager;
	@ComponentImport
	private FormatSettingsManager formatSettingsManager;
	private DefaultConversionContext conversionContext;
	@ComponentImport
	private ApplicationProperties applicationProperties;

	/**
	 * Collaborators arrive through the constructor; conversionContext is left unset until execute
	 * builds it from the page.
	 */
	ChangePageStatus(final BandanaManager bandanaManager,
			final PageManager pageManager, final XhtmlContent xhtmlUtils,
			final UserAccessor userAccessor,
			final FormatSettingsManager formatSettingsManager,
			final LocaleManager localeManager,
			final ApplicationProperties applicationProperties) {
		this.pageManager = pageManager;
		this.bandanaManager = bandanaManager;
		this.userAccessor = userAccessor;
		this.xhtmlUtils = xhtmlUtils;
		this.localeManager = localeManager;
		this.formatSettingsManager = formatSettingsManager;
		this.applicationProperties = applicationProperties;
	}

	public final String execute() throws Exception {
		HttpServletRequest request = ServletContextThreadLocal.getRequest();
		final String pageId = request.getParameter("pageId");
		final String status = request.getParameter("status");

		// Long.parseLong throws NumberFormatException when pageId is absent or not numeric, so
		// such a request fails here before any check or write.
		Page page = pageManager.getPage(Long.parseLong(pageId));
		if (page == null) {
			addActionError("The requested page does not exist.");
			return "error";
		}
		final String baseUrl = applicationProperties.getBaseUrl();
		// Falls back to the literal Anonymous when no user is logged in; this is the name stored
		// in Bandana and written into the macros.
		final String currentUserName = AuthenticatedUserThreadLocal
				.getUsername() != null ? AuthenticatedUserThreadLocal
				.getUsername() : "Anonymous";
		if (currentUserName == null) {
			if (!this.permissionManager.hasPermission((User) null, Permission.EDIT,
					page)) {
				addActionError("Anonymous users do not have permission to edit this page.");
				return "error";
			}
		} else {
			// Edit permission is checked before anything is written, so a refused request leaves
			// both Bandana and the page unchanged.
			if (!this.permissionManager.hasPermission(
					AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
				addActionError("You do not have permission to edit this page.");
				return "error";
			}
		}

		// The date format comes from the current user's preferences, and the given pattern yields
		// month abbreviation, two-digit day, year and 24-hour time.
		final ConfluenceUserPreferences prefs = userAccessor
				.getConfluenceUserPreferences(AuthenticatedUserThreadLocal
						.get());
		final DateFormatter dateFormatter = prefs.getDateFormatter(
				formatSettingsManager, localeManager);
		final Date date = new Date();

		final String dateString = dateFormatter.formatGivenString(
				"MMM dd, yyyy HH:mm", date);

		// Each page gets three entries in one shared context; for pageId 42 the keys are
		// SPpageStatus-42, SPpageStatusUser-42 and SPpageStatusDate-42, and each call replaces any
		// earlier value.
		bandanaManager.setValue(new ConfluenceBandanaContext("SPpageStatus"),
				"SPpageStatus-" + pageId, status);
		bandanaManager.setValue(new ConfluenceBandanaContext("SPpageStatus"),
				"SPpageStatusUser-" + pageId, currentUserName);
		bandanaManager.setValue(new ConfluenceBandanaContext("SPpageStatus"),
				"SPpageStatusDate-" + pageId, dateString);
		this.lien = (baseUrl + "/pages/viewpage.action?pageId=" + pageId);

		if (page != null) {
			conversionContext = new DefaultConversionContext(
					page.toPageContext());
			String body = page.getBodyAsString();
			try {

				// Visits each macro in the storage-format body; only macros named page-status get
				// their status, user and date parameters replaced, and all others are returned
				// unchanged.
				body = xhtmlUtils.updateMacroDefinitions(
						body, conversionContext,
						new MacroDefinitionUpdater() {

							@Override
							public MacroDefinition update(MacroDefinition macro) {
								if (macro.getName().equals("page-status")) {
									macro.setTypedParameter("status", status);
									macro.setTypedParameter("user",
											currentUserName);
									macro.setTypedParameter("date", dateString);
								}

								return macro;
							}
						});
			} catch (XhtmlException e) {
				// When the body cannot be processed, body still holds the original text, and that
				// text is what gets saved below.
				e.printStackTrace();
			}
			// Copied into a final local so the anonymous Modification can capture it.
			final String newBody = body;
			try {
				// The updated body goes in through the modification, so the previous version keeps the old one
				pageManager.saveNewVersion(page,
						new Modification<Page>() {

							@Override
							public void modify(Page entity) {
								entity.setBodyAsString(newBody);

							}

						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached whatever the outcome of the two try blocks, because their exceptions are printed
		// and not rethrown.
		return "success";
	}

	public String getLien() {
		return this.lien;
	}

	public void setLien(final String lien) {
		this.lien = lien;
	}

	/**
	 * Default entry returns success without reading any parameter or touching the page.
	 */
	public String doDefault() throws Exception {
		return "success";
	}

}
