package fr.lanrotec.confluence.plugins.api.service.impl;

import com.atlassian.templaterenderer.TemplateRenderer;

import fr.lanrotec.confluence.plugins.api.service.SPGTemplateRendererTracker;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.util.tracker.ServiceTracker;

/**
 * 
 * Implementation of interface SPGTemplateRendererTracker
 * to guaranteed the call of template renderer service 
 * 
 *
 */
public class SPGTemplateRendererTrackerImpl implements SPGTemplateRendererTracker
{

    /**
     * the bundle context of the current bundle
     */
    private BundleContext spectrumApiCtx;
    /**
     * template renderer service tracker
     */
    private ServiceTracker templateRendererServiceTracker;
    
    /**
     * variable to use if we call the constructor
     * with parameter
     */
    private TemplateRenderer render;

    /**
     * constructor 
     * init bundle context spectrum 
     * init service tracker of template renderer 
     */
    public SPGTemplateRendererTrackerImpl() {
        // FrameworkUtil.getBundle returns null outside an OSGi bundle, so this constructor only
        // works when loaded as a bundle.
        this.spectrumApiCtx = FrameworkUtil.getBundle(SPGTemplateRendererTrackerImpl.class).getBundleContext();

        //get the instance of the template renderer service
        this.templateRendererServiceTracker = new ServiceTracker(this.spectrumApiCtx, TemplateRenderer.class.getName(), null);
        // The tracker stays open until closeTemplateRendererService is called.
        this.templateRendererServiceTracker.open();
    }
    
    /**
     * constructor 
     * @param render the instance of TemplateRenderer
     */
    public SPGTemplateRendererTrackerImpl(TemplateRenderer render) {
        this.render = render;
    }
    
    /* (non-Javadoc)
     * @see fr.lanrotec.confluence.plugins.api.service.SPGTemplateRendererTracker#getTemplateRendererService()
     */
    @Override
    public TemplateRenderer getTemplateRendererService() {
        // A renderer passed to the constructor always wins over the tracked service.
        if (this.render != null) {
            return this.render;
        }
        // Returns null while no TemplateRenderer service is registered.
        return (TemplateRenderer) templateRendererServiceTracker.getService();
    }

    /**
     * close the template renderer service
     */
    @Override
    public void closeTemplateRendererService() {
        // Null when built with a renderer, so closing is a no-op in that case.
        if (templateRendererServiceTracker != null) {
            templateRendererServiceTracker.close();
        }
    }
}
