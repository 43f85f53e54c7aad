package com.valmetro.client.identity.utils.freemarker.extensions;

import com.valmetro.client.identity.utils.addons.CircuitBreaker;
import com.valmetro.client.identity.utils.addons.CircuitBreakerFactory;
import com.valmetro.client.identity.utils.addons.FaultTolerantCommand;
import com.valmetro.client.identity.utils.freemarker.URLFactory;

import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Freemarker TemplateLoader which loads templates from a URL.
 * 
 * Each URL is guarded by a circuit breaker; when the URL fails, the template
 * and its last modified info are taken from a local file kept in the
 * fallback folder.
 */
public class ResilientURLTemplateLoader implements TemplateLoader {

	protected final Log log = LogFactory.getLog(ResilientURLTemplateLoader.class);
	
	protected static final String DEFAULT_TEMPLATE_FOLDER = ".";
	
	private final String fallbackFolder;
	
	private final Map<String, String> circuitBreakerURLMap;
	private final long coolDownPeriod;
	
	private FileNameEncodingStrategy fileNameEncoding;
	
	/**
	 * -1 means unset. The value is handed unchanged to every template source.
	 */
	private int connectTimeout = -1;
	private int readTimeout = -1;
	
	private URLFactory urlFactory;

	/**
	 * @return the urlFactory
	 */
	public URLFactory getUrlFactory() {
		return urlFactory;
	}

	/**
	 * @param urlFactory the urlFactory to set
	 */
	public void setUrlFactory(URLFactory urlFactory) {
		this.urlFactory = urlFactory;
	}

	/**
	 * @return the fileNameEncoding
	 */
	public FileNameEncodingStrategy getFileNameEncoding() {
		return fileNameEncoding;
	}

	/**
	 * @param fileNameEncoding the fileNameEncoding to set
	 */
	public void setFileNameEncoding(FileNameEncodingStrategy fileNameEncoding) {
		this.fileNameEncoding = fileNameEncoding;
	}

	/**
	 * @return the connectTimeout
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * @param connectTimeout the connectTimeout to set
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	/**
	 * @return the readTimeout
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * @param readTimeout the readTimeout to set
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public ResilientURLTemplateLoader(){
		this(DEFAULT_TEMPLATE_FOLDER);
	}
	
	/**
	 * @param fallbackFolder - The folder holding the local copies of the templates.
	 */
	public ResilientURLTemplateLoader(String fallbackFolder) {
		this(fallbackFolder, null);
	}
	
	/**
	 * @param fallbackFolder - The folder holding the local copies of the templates.
	 * @param circuitBreakerURLMap - Maps URL prefixes to the name of the Circuit Breaker 
	 * used for them.
	 */
	public ResilientURLTemplateLoader(String fallbackFolder, Map<String, String> circuitBreakerURLMap) {
		this(fallbackFolder, circuitBreakerURLMap, 20);
	}
	
	/**
	 * 
	 * @param fallbackFolder - The folder holding the local copies of the templates.
	 * @param circuitBreakerURLMap - Maps URL prefixes to the name of the Circuit Breaker 
	 * used for them.
	 * @param coolDownPeriod - Cool down period of the Circuit Breakers. {in Seconds}  
	 */
	public ResilientURLTemplateLoader(String fallbackFolder, Map<String, String> circuitBreakerURLMap, int coolDownPeriod) {
		
		// A null or empty folder becomes ".", which LocalFile resolves against the code source
		// folder.
		this.fallbackFolder = (fallbackFolder != null && !fallbackFolder.isEmpty()) ? fallbackFolder : DEFAULT_TEMPLATE_FOLDER;
		
		this.circuitBreakerURLMap = circuitBreakerURLMap;
		// Seconds to millis: the default 20 becomes 20000.
		this.coolDownPeriod = coolDownPeriod * 1000;
		
		this.fileNameEncoding = new FileNameEncodingStrategy() {
			
			@Override
			public String encode(String name) {
				
				try {
					return URLEncoder.encode(name, "UTF-8");
				} catch (Exception e) {
					// UTF-8 is always supported, so this only wraps the checked exception.
					throw new RuntimeException(e);
				}
			}
		};
	}

	public Object findTemplateSource(String name) throws IOException {

		final URL url = getURL(name);
		
		// An unparseable name gives null, the TemplateLoader answer for no template.
		if(url == null) return url;
		
		// The fallback folder is resolved and created on every lookup, before any remote access.
		final LocalFile localFile = new LocalFile(fallbackFolder, fileNameEncoding.encode(url.toString()));
		
		CircuitBreaker cb;
		if(circuitBreakerURLMap != null){
			// Prefix matching ignores case. The first match in the map's iteration order wins, so
			// overlapping prefixes depend on the map type.
			String targetUrl = url.toString().toLowerCase();
			String cbName = null;
			
			for(Map.Entry<String, String> entry : circuitBreakerURLMap.entrySet()){
				if(targetUrl.startsWith(entry.getKey().toLowerCase())){
					cbName = entry.getValue();
					break;
				}
			}
			
			if(cbName == null){
				// Without a matching prefix, the breaker is named by the URL path, which excludes
				// host and query.
				cb = CircuitBreakerFactory.getInstance().create(url.getPath(), coolDownPeriod);
			}else{
				cb = CircuitBreakerFactory.getInstance().create(cbName, coolDownPeriod);
			}
		}else{
			cb = CircuitBreakerFactory.getInstance().create(url.getPath(), coolDownPeriod);
		}
		
		// Template reads and last-modified checks use the same breaker. The read falls back to the
		// local copy.
		FaultTolerantCommand<InputStream> getTemplateCmd = new FaultTolerantCommand<InputStream>(cb, new LocalFileFallback(localFile));

		FaultTolerantCommand<Long> checkLastModifiedCmd = new FaultTolerantCommand<Long>(cb, new Callable<Long>(){

			@Override
			public Long call() throws Exception {
				try{
					log.debug("Fall back: Getting last modified info from file: "+localFile.getTemplateFile().getAbsolutePath());
					log.debug("Last modified: "+new Date(localFile.getLastModified()).toString());
					
					return localFile.getLastModified();
				}catch(Exception e){
					// Any failure reading the local timestamp is reported as 0.
					return 0L;
				}
			}
		});

		return new ProxiedTemplateSource(url, getTemplateCmd, checkLastModifiedCmd, connectTimeout, readTimeout);
	}
	
	/**
	 * Subclass hook; the default connects directly. Every ProxiedTemplateSource asks this method,
	 * so an override changes the proxy for all sources.
	 */
	protected Proxy getProxy(String host){
		
		return Proxy.NO_PROXY;
	}

	public long getLastModified(Object templateSource) {

		// Sources always come from findTemplateSource, so this cast and the ones below hold.
		return ((ResilientURLTemplateSource) templateSource).lastModified();
	}

	public Reader getReader(Object templateSource, String encoding) throws IOException {

		return new InputStreamReader(((ResilientURLTemplateSource) templateSource).getInputStream(), encoding);
	}

	public void closeTemplateSource(Object templateSource) throws IOException {

		((ResilientURLTemplateSource) templateSource).close();
	}

	private URL getURL(String templateURL) {

		if(log.isDebugEnabled()){
			log.debug("URL parameter: "+templateURL);
		}

		try {
			// A configured URLFactory replaces plain URL parsing.
			if(urlFactory != null){
				return urlFactory.create(templateURL);	
			}else{
				return new URL(templateURL);	
			}
		} catch (MalformedURLException e) {
			log.warn(String.format("Invalid URL: %s", templateURL), e);
			return null;
		}
	}
	
	/**
	 * Non-static so getProxy can reach the enclosing loader's overridable getProxy.
	 */
	private class ProxiedTemplateSource extends ResilientURLTemplateSource{

		public ProxiedTemplateSource(URL url,
				FaultTolerantCommand<InputStream> getTemplateCmd,
				FaultTolerantCommand<Long> checkLastModifiedCmd) throws IOException{
			
			super(url, getTemplateCmd, checkLastModifiedCmd);
		}
		
		public ProxiedTemplateSource(URL url,
				FaultTolerantCommand<InputStream> getTemplateCmd,
				FaultTolerantCommand<Long> checkLastModifiedCmd,
				int connectTimeout,
				int readTimeout) throws IOException{
			
			super(url, getTemplateCmd, checkLastModifiedCmd, connectTimeout, readTimeout);
		}

		@Override
		Proxy getProxy(String host){
			
			return ResilientURLTemplateLoader.this.getProxy(host);
		}
	}
}
