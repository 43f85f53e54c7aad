package com.valmetro.client.identity.utils.freemarker;

import freemarker.template.Template;

import java.io.IOException;
import java.util.Locale;

/**
 * An opinionated factory that delegates to other factories. The opinion is that if the template location starts with 
 * "http" (an HTTP - HTTPS link), it should be translated to a URL factory.
 * 
 * <p>For example, if the template location is http://templates.example/prod/prod_026.ftl then it will retrieve
 * that from the URL factory, otherwise it will be assumed to be a file factory (file://).
 * 
 */ 
public class OmniTemplateFactory implements TemplateFactory {

    private final FileTemplateFactory fileFactory;
    private final URLTemplateFactory urlFactory;
    
    /**
     * Constructor.
     * 
     * @param fileFactory Must be a valid {@link FileTemplateFactory}. Must not be <code>null</code> unless the template location is HTTP or HTTPS.
     * @param urlFactory Must be a valid {@link URLTemplateFactory}. Must not be <code>null</code> unless the template location is NOT HTTP or HTTPS.
     */
    public OmniTemplateFactory(FileTemplateFactory fileFactory, URLTemplateFactory urlFactory) {
        this.fileFactory = fileFactory;
        this.urlFactory = urlFactory;
    }
    
    @Override
    public Template create(String templateLocation) throws IOException {
        return create(templateLocation, false);
    }
    
    @Override
    public Template create(String templateLocation, boolean refreshCache) throws IOException {
        // Defaults to the JVM locale, not the configured locale of either delegate.
        return create(templateLocation, Locale.getDefault(), refreshCache);
    }
    
    @Override
    public Template create(String templateLocation, Locale locale) throws IOException {
        return create(templateLocation, locale, false);
    }
    
    @Override
    public Template create(String templateLocation, Locale locale, boolean refreshCache) throws IOException {
        if (templateLocation == null) {
            throw new IllegalArgumentException("templateLocation cannot be null");
        }
        
        // Any location whose first four letters are "http", in any case, goes to urlFactory.
        // Everything else, including "file:" locations, goes to fileFactory. The delegate that is
        // never chosen may be null.
        if (templateLocation.toLowerCase().startsWith("http")) {
            return urlFactory.create(templateLocation, locale, refreshCache);
        }
        else {
            return fileFactory.create(templateLocation, locale, refreshCache);
        }
    }
    
    /**
     * The delegates' caches are left as they are; clear them through the delegates themselves.
     */
    @Override
    public void clearTemplateCache() {
        // Does nothing.
    }    
}
