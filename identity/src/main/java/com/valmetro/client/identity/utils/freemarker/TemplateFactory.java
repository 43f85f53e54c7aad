package com.valmetro.client.identity.utils.freemarker;

import freemarker.template.Template;

import java.io.IOException;
import java.util.Locale;

/**
 * A factory that manages templates and a FreeMarker configuration.
 */
public interface TemplateFactory {
    
    /**
     * Create the template for use.
     * 
     * <p>The default settings are used for locale, etc.
     * 
     * @param templateLocation A URI expression of where the template is. For example, <code>/sql/FetchService.ftl</code>.
     * @return A {@link Template} object that we be parsed.
     * @throws IOException 
     */
    public Template create(String templateLocation) throws IOException;
    
    /**
     * Create the template for use.
     * 
     * <p>The default settings are used for locale, etc.  
     * 
     * @param templateLocation A URI expression of where the template is. For example, <code>/sql/FetchService.ftl</code>.
     * @param refreshCache This determines whether the cache is first refreshed or not. Once determined then will return the template. If set to false, the
     *    template will be retrieved from the cache. This may not pick up any local changes to the template.
     * @return A {@link Template} object that we be parsed.
     * @throws IOException 
     */
    public Template create(String templateLocation, boolean refreshCache) throws IOException;
    
    /**
     * Create the template for use.
     * 
     * <p>The default settings are used for locale, etc.
     * 
     * @param templateLocation A URI expression of where the template is. For example, <code>/sql/FetchService.ftl</code>.
     * @param locale This is used to select the template located at <parent>/<locale>/templateLocation.
     * @return A {@link Template} object that we be parsed.
     * @throws IOException 
     */
    public Template create(String templateLocation, Locale locale) throws IOException;
    
    /**
     * Create the template for use.
     * 
     * <p>The default settings are used for locale, etc.
     * 
     * @param templateLocation A URI expression of where the template is. For example, <code>/sql/FetchService.ftl</code>.
     * @param locale This is used to select the template located at <parent>/<locale>/templateLocation.
     * @param refresh This determines whether the cache is first refreshed or not. Once determined then will return the template. If set to false, the
     *    template will be retrieved from the cache. This may not pick up any local changes to the template.
     * @return A {@link Template} object that we be parsed.
     * @throws IOException 
     */    
    public Template create(String templateLocation, Locale locale, boolean refresh) throws IOException;

    /** This is here to clear the template cache so that the java classes that use the factory don't need to know about the implementation.
     * 
     */
    public void clearTemplateCache();
}
