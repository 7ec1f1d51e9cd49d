package fr.lanrotec.confluence.formatting.services;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class 'advanced macro' sanity Manager
 */
@Component
public class SanityCheckManagerImpl implements SanityCheckManager {

    @ComponentImport
    private PluginAccessor pluginAccessor;

    private static final Logger log = LoggerFactory.getLogger(SanityCheckManagerImpl.class);

    /**
     *
     * Constructor of the class use by autowired
     *
     * @param pluginAccessor
     */
    @Autowired
    public SanityCheckManagerImpl(final PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public void disableSFABlueprint() {
        // The old plugin, whose AO_93F731_ tables migrationSFAData copies. If the plugin is not
        // installed, nothing is done.
        Plugin oldSFAPlugin = pluginAccessor.getPlugin("fr.lanrotec.confluence.plugins.formatting-advanced.macros");
        if (oldSFAPlugin != null) {
            oldSFAPlugin.disable();
        }
    }

}
