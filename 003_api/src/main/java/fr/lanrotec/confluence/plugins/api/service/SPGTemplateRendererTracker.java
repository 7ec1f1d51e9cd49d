package fr.lanrotec.confluence.plugins.api.service;

import com.atlassian.templaterenderer.TemplateRenderer;

/**
 * 
 * Interface to guarantee the call of template renderer 
 * service.
 * 
 * the method getTemplateRendererService will return the  
 * initialized template renderer implementation tracked in the 
 * bundle context or, when a TemplateRenderer was passed as 
 * argument, the given object in the constructor of the 
 * object SPGTemplateRendererTrackerImpl
 * 
 */
public interface SPGTemplateRendererTracker
{
    /**
     * 
     * @return the initialized template renderer implementation 
     * defined in the bundles contexts
     */
    public TemplateRenderer getTemplateRendererService();
    
    /**
     * close the template renderer service
     */
    public void closeTemplateRendererService();
}
