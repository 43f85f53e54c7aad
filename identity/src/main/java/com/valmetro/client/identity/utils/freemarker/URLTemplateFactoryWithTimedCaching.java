/*
 * Adds periodic clearing of FreeMarker's template cache to URLTemplateFactory: each create call
 * checks whether cacheRefreshInterval milliseconds have passed since the last clear and, if so,
 * clears the shared cfg's cache before delegating. A lock-free read of the volatile
 * lastRefreshTime is followed by a re-read under a ReentrantLock, so only one thread clears per
 * interval and calls that find the interval unexpired never take the lock. Intervals are given in
 * seconds and stored in milliseconds, with a default of one hour.
 */
package com.valmetro.client.identity.utils.freemarker;

import freemarker.cache.NullCacheStorage;
import freemarker.cache.TemplateLoader;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class URLTemplateFactoryWithTimedCaching extends URLTemplateFactory {
	
	protected static final Log log = LogFactory.getLog(URLTemplateFactoryWithTimedCaching.class);
	
	private static final long DEFAULT_REFRESH_INTERVAL = 60*60*1000; // 1 hour
	
	private final Lock lock = new ReentrantLock();

	private final long cacheRefreshInterval;

	/**
	 * Starts at 0, so the first create call clears the cache unless the interval exceeds the
	 * current epoch time in milliseconds.
	 */
	private volatile long lastRefreshTime;

	public URLTemplateFactoryWithTimedCaching() {
		
		this.cacheRefreshInterval = DEFAULT_REFRESH_INTERVAL;
	}
	
	public URLTemplateFactoryWithTimedCaching(URLMapping urlMapping) {
		
		super(urlMapping);
		
		this.cacheRefreshInterval = DEFAULT_REFRESH_INTERVAL;
	}
	
	public URLTemplateFactoryWithTimedCaching(int templateUpdateDelay, URLMapping urlMapping) {
		
		super(templateUpdateDelay, urlMapping);
		
		this.cacheRefreshInterval = DEFAULT_REFRESH_INTERVAL;
	}
	
	/**
	 * 	@param cacheRefreshInterval -  Cache Clearing Delay {in Seconds}
	 */
	public URLTemplateFactoryWithTimedCaching(int templateUpdateDelay, URLMapping urlMapping, 
			int cacheRefreshInterval) {
		
		super(templateUpdateDelay, urlMapping);
		
		// Multiplying by a long avoids int overflow, e.g. 3,000,000 seconds gives 3,000,000,000
		// ms.
		this.cacheRefreshInterval = cacheRefreshInterval * 1000L;
	}

	public URLTemplateFactoryWithTimedCaching(int templateUpdateDelay, URLMapping urlMapping, 
			TemplateLoader templateLoader) {
		
		super(templateUpdateDelay, urlMapping, templateLoader);
		
		this.cacheRefreshInterval = DEFAULT_REFRESH_INTERVAL;
	}

	public URLTemplateFactoryWithTimedCaching(int templateUpdateDelay, 
			TemplateLoader templateLoader,int cacheRefreshInterval) {
		
		// This variant uses URLTemplateFactory's pass-through URL mapping.
		super(templateUpdateDelay, templateLoader);
		
		this.cacheRefreshInterval = cacheRefreshInterval * 1000L;
	}

	public URLTemplateFactoryWithTimedCaching(int templateUpdateDelay, URLMapping urlMapping, 
			TemplateLoader templateLoader,int cacheRefreshInterval) {
		
		super(templateUpdateDelay, urlMapping, templateLoader);
		
		this.cacheRefreshInterval = cacheRefreshInterval * 1000L;
	}

	@Override
	public Template create(String templateLocation, Locale locale,
			boolean cacheRefresh) throws IOException {

		long now = new Date().getTime();
		long lastRefreshed = lastRefreshTime;
		
		// If the cache storage is configured to use NullCacheStorage, or the time elapsed is 
		// less than the cacheRefreshInterval configured, simply return the template from cache.
		// Otherwise, we need to clear the cache storage.
		// Use an initial volatile non-blocking check followed by a later blocking check 
		// to ensure efficient concurrent access.
		if ( !(cfg.getCacheStorage() instanceof NullCacheStorage) && ((now - lastRefreshed) >= cacheRefreshInterval)) {
			lock.lock();
			
			// Re-read under the lock: if another thread cleared the cache while this one waited,
			// lastRefreshTime is now recent, e.g. now - lastRefreshed = 0 < 3,600,000, and the
			// cache is not cleared twice.
			lastRefreshed = lastRefreshTime; 
			
			try {
				// With an interval of 0 or less this test always passes, so every call clears the
				// cache.
				if ( (now - lastRefreshed) >= cacheRefreshInterval) {
					if(log.isInfoEnabled()){
						log.info(">>> Clearing Freemarker cache...");
					}
					
					cfg.clearTemplateCache();
					
					// Stamped with the time read before locking, not the moment the clearing
					// finished.
					lastRefreshTime = now;
				}
			} finally {
				lock.unlock();
			}
		}
		
		return super.create(templateLocation, locale, cacheRefresh);
	}
}
