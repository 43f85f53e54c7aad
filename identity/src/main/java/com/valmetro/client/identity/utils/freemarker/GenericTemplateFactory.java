package com.valmetro.client.identity.utils.freemarker;

import freemarker.cache.NullCacheStorage;
import freemarker.cache.TemplateLoader;

/**
 * A generic template factory that uses the {@link TemplateLoader} passed to it.
 */
public class GenericTemplateFactory extends AbstractTemplateFactory {
    
    /**
     * Constructor.
     * 
     * @param loader Must be a valid {@link TemplateLoader}.
     */
    public GenericTemplateFactory(TemplateLoader loader) {
        // -1 keeps the default update delay, and localized lookup is on.
        this(loader, -1);
    }
      
    /**
     * Constructor.
     * 
     * @param loader Must be a valid {@link TemplateLoader}.
     * 
     * @param templateUpdateDelay - Templates update delay. Default value is -1, which keeps the one inherited from the 
     * default Configuration instance.
     */  
    public GenericTemplateFactory(TemplateLoader loader, int templateUpdateDelay) {
        this(loader, templateUpdateDelay, true);
    }
    
    /**
     * Constructor.
     * 
     * @param loader Must be a valid {@link TemplateLoader}.
     * @param localizedLookup specifies whether to perform a localized lookup for template retrieval.
     */
    public GenericTemplateFactory(TemplateLoader loader, boolean localizedLookup) {
        this(loader, -1, localizedLookup);
    }
    
    /**
     * Constructor.
     * 
     * @param loader Must be a valid {@link TemplateLoader}.
     * 
     * @param templateUpdateDelay - Templates update delay. Default value is -1, which keeps the one inherited from the 
     * default Configuration instance. A value of 0 turns template caching off.
     * @param localizedLookup specifies whether to perform a localized lookup for template retrieval.
     */    
    public GenericTemplateFactory(TemplateLoader loader, int templateUpdateDelay, boolean localizedLookup) {
        super();
        
        this.cfg.setTemplateLoader(loader);
        // With localized lookup on, FreeMarker tries locale-suffixed names such as
        // "page_en_US.ftl" before "page.ftl".
        this.cfg.setLocalizedLookup(localizedLookup);
        
        // A negative value leaves both the delay and the cache untouched.
        if (templateUpdateDelay > -1) {
            cfg.setTemplateUpdateDelay(templateUpdateDelay);
            
            // A zero delay also swaps in NullCacheStorage, replacing the MRU cache set by the base
            // class, so every request reloads the template.
            if (templateUpdateDelay == 0) {
                cfg.setCacheStorage(new NullCacheStorage());
                log.warn(">>> Template Update Delay = [" + templateUpdateDelay + " seconds.] The Template Caching is off. To turn it back on, set the " +
                   "Template Update Delay Freemarker parameter to a value greater than 0.");
            }
            else {
                log.info(">>> Template Update Delay = [" + templateUpdateDelay + " seconds.]");
            }
        }
    }    
}
