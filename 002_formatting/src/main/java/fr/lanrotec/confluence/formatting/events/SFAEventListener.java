/*
 * Spring bean that reacts to plugin-install events: when the plugin with a given key is installed,
 * it disables a blueprint through SanityCheckManager and then runs the data migration only if the
 * nav-group count is zero and all six source tables pass MigrationService's check. The bean
 * registers itself with the event publisher so that its annotated listener method receives events,
 * and it unregisters when Spring destroys it.
 */
package fr.lanrotec.confluence.formatting.events;

import com.atlassian.confluence.event.events.plugin.PluginInstallEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import fr.lanrotec.confluence.formatting.services.ConfigurationService;
import fr.lanrotec.confluence.formatting.services.MigrationService;
import fr.lanrotec.confluence.formatting.services.SanityCheckManager;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class SFAEventListener implements InitializingBean, DisposableBean {

	/**
	 * Six table names passed to checkSFATable; migration needs every one of them to pass.
	 */
	private static final String SFA_BUTTON_TABLE_NAME = "AO_93F731_BUTTON_PARAM";
	private static final String SFA_PANEL_TABLE_NAME = "AO_93F731_PANEL_ENTITY";
	private static final String SFA_PERCENTAGE_TABLE_NAME = "AO_93F731_PERCENTAGE_BAR";
	private static final String SFA_ADVANCED_NAV_TABLE_NAME = "AO_93F731_NAV_GROUP";
	private static final String SFA_ADVANCED_BAR_TABLE_NAME = "AO_93F731_PROGRESS_BAR";
	private static final String SFA_STEP_TABLE_NAME = "AO_93F731_PROGRESS_STEP";

	private static final Logger log = LoggerFactory.getLogger(SFAEventListener.class);

	@ConfluenceImport
	protected EventPublisher eventPublisher;

	private MigrationService migrationService;
	private SanityCheckManager sanityCheckManager;
	@ComponentImport
	private PluginAccessor pluginAccessor;
	private ConfigurationService configurationService;

	@Inject
	public SFAEventListener(EventPublisher eventPublisher, MigrationService migrationService,
			SanityCheckManager sanityCheckManager, PluginAccessor pluginAccessor, ConfigurationService configurationService) {
		this.eventPublisher = eventPublisher;
		this.migrationService = migrationService;
		this.sanityCheckManager = sanityCheckManager;
		this.pluginAccessor = pluginAccessor;
		this.configurationService = configurationService;
		eventPublisher.register(this);
	}

	@EventListener
	public void pluginInstallEvent(PluginInstallEvent event) {
		// Exact string match on the plugin key; install events for any other plugin are ignored.
		if (event.getPluginKey().equals("fr.lanrotec.confluence.plugins.formatting.macros")) {
			// Runs on every matching install, before and independent of the migration checks
			// below.
			sanityCheckManager.disableSFABlueprint();
			// Evaluation short-circuits left to right: a non-zero nav-group count skips every
			// table check, and the first table that fails stops the rest, so migrationSFAData runs
			// only when the count is zero and all six checks return true.
			if(configurationService.countAllNavGroup().intValue() == 0 && migrationService.checkSFATable(SFA_BUTTON_TABLE_NAME) &&
					migrationService.checkSFATable(SFA_PANEL_TABLE_NAME) &&
					migrationService.checkSFATable(SFA_PERCENTAGE_TABLE_NAME) &&
					migrationService.checkSFATable(SFA_ADVANCED_NAV_TABLE_NAME) &&
					migrationService.checkSFATable(SFA_ADVANCED_BAR_TABLE_NAME) &&
					migrationService.checkSFATable(SFA_STEP_TABLE_NAME))
			{
				migrationService.migrationSFAData();
			}
		}
	}

	/**
	 * Unregistering on disposal stops the publisher from delivering events to a destroyed bean.
	 */
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}

	/**
	 * Spring calls this once properties are set; it registers the bean with the publisher.
	 */
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
	}
}
