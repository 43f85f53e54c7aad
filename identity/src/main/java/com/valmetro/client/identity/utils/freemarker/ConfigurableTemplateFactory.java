package com.valmetro.client.identity.utils.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Factory class for managing templates and the FreeMarker configuration.
 * 
 * Initialise configuration property from the file. 
 * 
 */
public class ConfigurableTemplateFactory implements TemplateFactory {
    
    /**
     * Log.
     */
    private static final Log log = LogFactory.getLog(ConfigurableTemplateFactory.class);
    
    /**
     * Default path
     */
    private static final String properties = "freemarker.properties";
    
    /**
     * The FreeMarker configuration.
     */
    private final Configuration cfg;

    /**
     * Constructor.
     * 
     * @throws TemplateException
     * @throws IOException 
     * 
     */
    public ConfigurableTemplateFactory() throws IOException, TemplateException {
        // All settings come from freemarker.properties at the classpath root. Construction fails
        // if that file is missing or holds a setting FreeMarker rejects.
        this.cfg = init();
    }
    
    @Override
    public Template create(String templateLocation) throws IOException {
        return create(templateLocation, false);
    }
    
    @Override
    public Template create(String templateLocation, boolean refreshCache) throws IOException {
        if (refreshCache) {
            // This overload evicts and loads under the configuration's default locale.
            cfg.removeTemplateFromCache(templateLocation);
        }
        
        return cfg.getTemplate(templateLocation);
    }

    @Override
    public Template create(String templateLocation, Locale locale) throws IOException {
        return create(templateLocation, locale, false);
    }
    
    @Override
    public Template create(String templateLocation, Locale locale, boolean refreshCache) throws IOException {
        if (refreshCache) {
            cfg.removeTemplateFromCache(templateLocation, locale);
        }
        
        return cfg.getTemplate(templateLocation, locale);
    }    
    
    /** Initialize a freemarker configuration with setting suitable for a server-based web application.
     * 
     * @return A {@link Configuration} object that has been initialized with the necessary settings.
     */
    private Configuration init() throws IOException, TemplateException {
        // Each failure is logged and rethrown unchanged. FileNotFoundException must be caught
        // before IOException, its superclass, or the compiler rejects the later clause.
        try {
            Properties settings = load();
            Configuration cfg = new Configuration();
            cfg.setSettings(settings);
            return cfg;
        } catch (FileNotFoundException e) {
            log.error(String.format("File [%s] not found at [%s].", properties, classPathRoot()), e);
            throw e;
        } catch (IOException e) {
            log.error(String.format("File %s not found at %s", properties, classPathRoot()));
            throw e;
        } catch (TemplateException e) {
            log.error(String.format("Unable to set settings from  [%s] file located at [%s] due to:", properties, classPathRoot()), e);
            throw e;
        }
    }

    /**
     * Names the CLASSPATH root in log messages. A class path of archives has no root folder, and
     * the lookup returns null.
     */
    private String classPathRoot() {
        URL root = getClass().getClassLoader().getResource(".");
        return root == null ? "the class path root" : root.getPath();
    }

    /**
     * Loads properties from the properties file relative to the CLASSPATH root.
     * 
     * @return instance of {@link Properties} is returned.
     * @throws IOException if file does not exist.
     */
    private Properties load() throws IOException {
        Properties settings = null;
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(properties);
            // getResourceAsStream returns null when the resource is absent, and this turns that
            // case into FileNotFoundException.
            if (is == null) {
                throw new FileNotFoundException();
            }
            settings = new Properties();
            settings.load(is);
        } finally {
            if (is != null) {
                try {
                    // A failure to close is ignored, and the settings already loaded are still
                    // returned.
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return settings;
    }

    /**
     * Empties the cache, so every template is loaded again on its next use.
     */
    public void clearTemplateCache() {
        cfg.clearTemplateCache();        
    }    
}
