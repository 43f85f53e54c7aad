package com.valmetro.client.identity.utils.freemarker;

import com.valmetro.client.identity.utils.Utils;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A concrete factory that manages templates as files.
 * 
 * <p>Templates can be loaded from one or more root folders.
 */
public class FileTemplateFactory extends AbstractTemplateFactory {

    /**
     * Constructor.
     * 
     * @param templateFolders There must be at least one root template folder. 
     *         The folder can be expressed as a URI in relation to the classpath. For example, <code>com/files</code> means the first 
     *         folder off the classpath root called <code>com</code> and then a sub folder called <code>files</code>.
     *         
     *         To check for a template look through the folders in the order that you have defined them.
     * @throws IOException For example if a root template cannot be found on the CLASSPATH
     * @throws URISyntaxException
     */
    public FileTemplateFactory(String... templateFolders) throws IOException, URISyntaxException {
        this(-1, templateFolders);
    }
    
    /**
     * Constructor.
     * 
     * @param templateUpdateDelay - Templates update delay. Default value is -1, which keeps the one inherited from the 
     * default Configuration instance.
     * 
     * @param templateFolders There must be at least one root template folder. 
     *         The folder can be expressed as a URI in relation to the classpath. For example, <code>com/files</code> means the first 
     *         folder off the classpath root called <code>com</code> and then a sub folder called <code>files</code>.
     *         
     *         To check for a template look through the folders in the order that you have defined them.
     * @throws IOException For example if a root template cannot be found on the CLASSPATH
     * @throws URISyntaxException
     */    
    public FileTemplateFactory(int templateUpdateDelay, String... templateFolders) throws IOException, URISyntaxException {
        // The base constructor has already built cfg; only the loader and the delay are changed
        // here.
        super();
        
        // A null or empty folder list is rejected before any path is resolved.
        if (templateFolders == null || templateFolders.length == 0) {
            throw new IllegalArgumentException("at least one template folder has to be provided.");
        }

        // A single folder gets its loader directly. FileTemplateLoader fails at once if the
        // resolved directory cannot be used.
        if (templateFolders.length == 1) {
            File file = new File(Utils.resolvePath(templateFolders[0]));
            cfg.setTemplateLoader(new FileTemplateLoader(file));    	               	
        } else {
            MultiTemplateLoader loader = null;
            List<TemplateLoader> list = new ArrayList<TemplateLoader>();
            for(String folder:templateFolders) {
                File file = new File(Utils.resolvePath(folder));
                list.add(new FileTemplateLoader(file));
            }
            // MultiTemplateLoader tries the folders in the order given, and the first folder that
            // has the template wins.
            loader = new MultiTemplateLoader(list.toArray(new TemplateLoader[0]));
            cfg.setTemplateLoader(loader);
        }

        // -1 or any other negative value leaves FreeMarker's default delay in place; 0 and above
        // are applied as given.
        if (templateUpdateDelay > -1) {
            cfg.setTemplateUpdateDelay(templateUpdateDelay);
        }
    }
}
