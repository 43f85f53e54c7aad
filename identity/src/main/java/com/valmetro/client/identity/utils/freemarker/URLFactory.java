package com.valmetro.client.identity.utils.freemarker;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Map;

/**
 * Factory class for creating template URLs, using a custom stream handler where one is registered for the protocol.
 * 
 */
public class URLFactory {
    private final Map<String, URLStreamHandler> urlHandlers ;
    
    public URLFactory(Map<String, URLStreamHandler> urlHandlers) {
        this.urlHandlers = urlHandlers;
    }

    /**
     * Create URL of template for given spec (protocol-prefixed)
     * 
     * @param spec is full resource spec for given template
     * 
     * @return instance of URL
     * 
     * @throws MalformedURLException if no protocol is specified or the protocol is unknown
     */
    public URL create(String spec) throws MalformedURLException {
        if (spec == null) {
            throw new IllegalArgumentException("spec is null");
        }
        // The protocol is the text before the first colon; for example, "res:tpl/a.ftl" gives
        // "res". A missing colon or a leading colon is rejected.
        int pos = spec.indexOf(':');
        if (pos <= 0) {
            throw new MalformedURLException("no protocol specified: " + spec);

        }
        String protocol = spec.substring(0, pos);
        URLStreamHandler handler = urlHandlers.get(protocol);
        // The lookup uses that exact text. A protocol with no registered handler falls back to the
        // JVM's built-in handlers, which throw for unknown protocols.
        if (handler == null) {
            return new URL(spec);
        } else {
            // registered custom handler
            return new URL(null, spec, handler);
        }
    }
}
