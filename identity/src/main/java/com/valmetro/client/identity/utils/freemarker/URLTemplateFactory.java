/*
 * Builds FreeMarker templates from template locations that a URLMapping rewrites first and then
 * hands to the parent factory's create, which works with the inherited cfg set up in the
 * constructor. Every convenience constructor ends in the three-argument constructor, with an
 * update delay of 5 and a pass-through mapping as defaults. Unless a loader is supplied, a
 * URLTemplateLoader turns each template name straight into an absolute java.net.URL.
 */
package com.valmetro.client.identity.utils.freemarker;

import freemarker.cache.NullCacheStorage;
import freemarker.cache.TemplateLoader;
import freemarker.cache.URLTemplateLoader;
import freemarker.template.Template;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLTemplateFactory extends AbstractTemplateFactory {

	private static final Log log = LogFactory.getLog(URLTemplateFactory.class);

	private final URLMapping urlMapping;

	public URLTemplateFactory() {
		this(new OriginalURL());
	}

	public URLTemplateFactory(URLMapping urlMapping) {
		// 5 is the default template update delay, in seconds as the log messages below state.
		this(5, urlMapping);
	}

	public URLTemplateFactory(TemplateLoader templateLoader) {
		this(5, new OriginalURL(), templateLoader);
	}

	public URLTemplateFactory(int templateUpdateDelay,
			TemplateLoader templateLoader) {
		this(templateUpdateDelay, new OriginalURL(), templateLoader);
	}
	
	public URLTemplateFactory(URLMapping urlMapping,
			TemplateLoader templateLoader) {
		this(5, urlMapping, templateLoader);
	}

	public URLTemplateFactory(int templateUpdateDelay, URLMapping urlMapping) {
		this(templateUpdateDelay, urlMapping,  new URLTemplateLoader(){
			@Override
			protected URL getURL(String templateURL) {

				if(log.isDebugEnabled()){
					log.debug("URL parameter: "+templateURL);
				}

				try {
					return new URL(templateURL);
				} catch (MalformedURLException e) {
					log.warn(String.format("Invalid URL: %s", templateURL), e);
					// Returning null makes URLTemplateLoader report the template as not found,
					// instead of throwing.
					return null;
				}
			}
		});
	}

	public URLTemplateFactory(int templateUpdateDelay, URLMapping urlMapping,
			TemplateLoader templateLoader) {
		
		// A null mapping is replaced by the pass-through mapping, so create never dereferences
		// null.
		this.urlMapping = (urlMapping == null) ? new OriginalURL() : urlMapping;

		if (log.isDebugEnabled() && (urlMapping != null)) {
			log.debug(String.format("Using [%s] URL Mapping implementation...",
					urlMapping.getClass().getName()));
		}

		// Without this, FreeMarker would also try locale-suffixed variants of each name; with it,
		// exactly the mapped URL is requested.
		cfg.setLocalizedLookup(false);

		// A negative delay leaves FreeMarker's own default delay in place; a delay of 0 also
		// disables caching.
		if (templateUpdateDelay > -1) {
			cfg.setTemplateUpdateDelay(templateUpdateDelay);

			if (templateUpdateDelay == 0) {
				// If the template update delay is 0, turn caching off
				// by using NullCacheStorage
				cfg.setCacheStorage(new NullCacheStorage());

				log.warn(">>> Template Update Delay = [" + templateUpdateDelay
						+ " seconds.] "
						+ "The Template Caching is off. "
						+ "To turn it back on, set the Template Update Delay "
						+ "Freemarker parameter to a value greater than 0.");
			} else {
				log.info(">>> Template Update Delay = ["
						+ templateUpdateDelay + " seconds.]");
			}
		}

		cfg.setTemplateLoader(templateLoader);
	}

	@Override
	public Template create(String templateLocation, Locale locale,
			boolean refreshCache) throws IOException {

		// The mapped URL, not templateLocation, is what the parent factory and the loader receive;
		// e.g. URLTemplateMapping turns "/{locale}/a.ftl" with a French locale into "/fr/a.ftl".
		String url = urlMapping.map(templateLocation, locale);

		return super.create(url, locale, refreshCache);
	}

	/**
	 * Identity mapping used whenever no URLMapping is given.
	 */
	static class OriginalURL implements URLMapping {

		@Override
		public String map(String originalUrl, Locale locale) {
			return originalUrl;
		}
	}
}
