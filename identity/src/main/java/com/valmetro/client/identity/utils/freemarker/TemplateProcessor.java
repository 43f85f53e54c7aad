package com.valmetro.client.identity.utils.freemarker;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Locale;
import java.util.Map;

/** Freemarker template rendering engine.
 * 
 * 
 */
public class TemplateProcessor {

    private final TemplateFactory templateFactory;
    
    /**
     * All lookups go through this factory, so caching and location rules are decided by the
     * factory.
     */
    public TemplateProcessor(TemplateFactory templateFactory) {
        this.templateFactory = templateFactory;
    }
    
    /**
     * Executer underline template in terms of data model and put the output to given writer. 
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * @param out data output to be written
     * 
     * @throws IOException
     * @throws TemplateException
     */
    public void process(String templateLocation, Map<String, Object> data, Writer out) throws IOException, TemplateException {
        // Uses the JVM default locale, not the factory's configured one.
        process(templateLocation, data, out, Locale.getDefault());
    }
    
   /**
     * Executer underline template in terms of data model and put the output to given writer with locale specified. 
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * @param out data output to be written
     * @param locale a locale which is required to lookup the template
     * 
     * @throws IOException
     * @throws TemplateException
     */   
    public void process(String templateLocation, Map<String, Object> data, Writer out, Locale locale) throws IOException, TemplateException {
        process(templateLocation, data, out, locale, false);
    }
    
    /**
     * Executer underline template in terms of data model and put the output to given writer with locale specified with an option of
     * refreshing template cache. 
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * @param out data output to be written
     * @param locale a locale which is required to lookup the template
     * @param refreshCache true, if template cache should be refreshed first. False otherwise.
     * 
     * @throws IOException
     * @throws TemplateException
     */  
    public void process(String templateLocation, Map<String, Object> data, Writer out, Locale locale, boolean refreshCache) throws IOException, TemplateException {
            // Errors from lookup or rendering propagate to the caller. Anything already written to
            // out stays there.
            Template template = templateFactory.create(templateLocation, locale, refreshCache);
            // The writer is not closed here; the caller owns it.
            template.process(data, out);
    }     
 
    /**
     * Executer underline template in terms of data model
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * 
     * @return string with result
     * 
     * @throws IOException
     * @throws TemplateException
     */    
    public String process(String templateLocation, Map<String, Object> data) throws IOException, TemplateException {
        // Uses the JVM default locale and the cached template.
        return process(templateLocation, data, Locale.getDefault());
    }
    
    /**
     * Executer underline template in terms of data model
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * @param locale a locale which is required to lookup the template
     * 
     * @return string with result
     * 
     * @throws IOException
     * @throws TemplateException
     */   
    public String process(String templateLocation, Map<String, Object> data, Locale locale) throws IOException, TemplateException {
        return process(templateLocation, data, locale, false);
    }
    
    /**
     * Executer underline template in terms of data model with an option of refreshing template cache. 
     * 
     * @param templateLocation resource where template is located. can be defined with protocol, e.g. http://templates.example/features/search.ftl,
     *   file:///C:/templates/search.ftl (default: UTF-8)
     * @param data model to be used
     * @param locale a locale which is required to lookup the template
     * @param refreshCache true, if template cache should be refreshed first. False otherwise.
     * 
     * @return string with result
     * 
     * @throws IOException
     * @throws TemplateException
     */  
    public String process(String templateLocation, Map<String, Object> data, Locale locale, boolean refreshCache) throws IOException, TemplateException {
            // Renders into memory, so the whole result is held as one String.
            Writer out = new StringWriter();
            process(templateLocation, data, out, locale, refreshCache);

        // Reached only when rendering succeeds; on failure the partial text is discarded along
        // with the writer.
        return out.toString();
    } 
}
