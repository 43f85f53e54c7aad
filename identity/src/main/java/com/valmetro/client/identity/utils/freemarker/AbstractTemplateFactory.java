package com.valmetro.client.identity.utils.freemarker;

import freemarker.cache.MruCacheStorage;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.Version;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base factory class for managing templates and the FreeMarker configuration.
 */
public abstract class AbstractTemplateFactory implements TemplateFactory {
    
    /**
     * Log.
     */
    protected final Log log = LogFactory.getLog(getClass());
    
    /**
     * The FreeMarker configuration.
     */
    protected final Configuration cfg;
    
    /**
     * Constructor.
     * 
     * <p>Sub-classes can further adjust the FreeMarker configuration in their own constructors.
     */
    protected AbstractTemplateFactory() {
        // init runs before any subclass constructor body, so subclasses can adjust cfg there.
        this.cfg = init();
    }
    
    @Override
    public Template create(String templateLocation) throws IOException {
        // Uses the configuration's own locale, not the JVM default.
        return create(templateLocation, cfg.getLocale(), false);
    }
    
    @Override
    public Template create(String templateLocation, boolean refreshCache) throws IOException {
        return create(templateLocation, cfg.getLocale(), refreshCache);
    }
    
    @Override
    public Template create(String templateLocation, Locale locale) throws IOException {
        return create(templateLocation, locale, false);
    }
    
    @Override
    public Template create(String templateLocation, Locale locale, boolean refreshCache) throws IOException {
        if (refreshCache) {
            // Evicting the entry first makes getTemplate reload the template from the loader
            // instead of the cache.
            cfg.removeTemplateFromCache(templateLocation, locale);
        }
        
        return cfg.getTemplate(templateLocation, locale);
    }
    
    @Override
    public void clearTemplateCache() {
        cfg.clearTemplateCache();
    }
    
    /**
     * Initialise a freemarker configuration with setting suitable for a server-based web application.
     * 
     * @return A {@link Configuration} object that has been initialised with the necessary settings.
     */
    private Configuration init() {
        // The cache keeps the 10 most recently used templates strongly referenced and up to 50
        // more softly referenced.
        Configuration cfg = new Configuration();
        
        // The default is SoftCacheStorage
        cfg.setCacheStorage(new MruCacheStorage(10, 50));

        cfg.setObjectWrapper(new DefaultObjectWrapper());
                
        cfg.setDefaultEncoding("UTF-8");
        
        // Template errors reach the caller as exceptions instead of being written into the output.
        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        
        cfg.setIncompatibleImprovements(new Version(2, 3, 20));
        
        return cfg;
    }
}
