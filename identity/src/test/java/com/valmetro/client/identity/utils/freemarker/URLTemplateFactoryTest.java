/*
 * Tests the template factories and loaders against a real HTTP server on a loopback port, which
 * each test starts fresh and stops afterwards. The server answers from the shared pages map, so a
 * test changes what a URL returns by putting a new body in the map before its next process call.
 * The tests cover locale substitution in a URL pattern, a cache that is cleared after an interval,
 * a factory that routes by location, a loader that falls back to a stored local copy when the URL
 * fails, and a URL factory with a custom protocol handler.
 */
package com.valmetro.client.identity.utils.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.valmetro.client.identity.utils.freemarker.extensions.LocalFileNotFoundException;
import com.valmetro.client.identity.utils.freemarker.extensions.ResilientURLTemplateLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class URLTemplateFactoryTest {

    /** path -> body; a body of "500" answers that status. */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Model shared by every test, so each template renders ${name} as Ann; the HashMap copy is
     * mutable, unlike the Map.of result it is built from.
     */
    private final Map<String, Object> model = new HashMap<>(Map.of("name", "Ann"));
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so repeated runs don't clash; the port actually
        // bound is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = pages.get(exchange.getRequestURI().getPath());
            // Unknown paths answer 404 with the body none, the literal body 500 answers status
            // 500, and any other body answers 200. Example: after pages.put("/p", "500"), a
            // request for /p gets status 500.
            int status = body == null ? 404 : "500".equals(body) ? 500 : 200;
            byte[] bytes = (body == null ? "none" : body).getBytes(StandardCharsets.UTF_8);
            // The exact byte count is passed as the length, so each response has a fixed
            // Content-Length; the body is never empty, because a missing page still sends the four
            // bytes of none.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void urlTemplatesAreMappedByLocale() throws Exception {
        pages.put("/en/page.ftl", "Hello ${name}");
        pages.put("/fr/page.ftl", "Bonjour ${name}");
        // The mapping fills the {locale} placeholder of the location. CANADA_FRENCH is expected to
        // get the /fr page even though only language-level pages exist. GERMAN has no /de page and
        // is expected to render the English one.
        TemplateProcessor processor = new TemplateProcessor(new URLTemplateFactory(new URLTemplateMapping()));
        String location = base + "/{locale}/page.ftl";

        assertEquals("Hello Ann", processor.process(location, model, Locale.ENGLISH));
        assertEquals("Bonjour Ann", processor.process(location, model, Locale.CANADA_FRENCH));
        assertEquals("Hello Ann", processor.process(location, model, Locale.GERMAN));
    }

    @Test
    public void timedCachingClearsTheCacheOnceItsIntervalHasPassed() throws Exception {
        pages.put("/page.ftl", "v1");
        // The v1 read after the page changed shows that the template is cached. The last argument
        // is the clearing interval, which the 1100 ms sleep outlasts, so the third read fetches
        // v2.
        TemplateProcessor processor = new TemplateProcessor(new URLTemplateFactoryWithTimedCaching(3600, new URLTemplateMapping(), 1));
        assertEquals("v1", processor.process(base + "/page.ftl", model));
        pages.put("/page.ftl", "v2");
        assertEquals("v1", processor.process(base + "/page.ftl", model));
        Thread.sleep(1100);
        assertEquals("v2", processor.process(base + "/page.ftl", model));
    }

    @Test
    public void omniFactoryRoutesHttpToUrlsAndTheRestToFiles() throws Exception {
        pages.put("/page.ftl", "from url");
        File dir = TemplateFactoryTest.folder("page.ftl", "from file");
        TemplateProcessor processor = new TemplateProcessor(
                new OmniTemplateFactory(new FileTemplateFactory(dir.getPath()), new URLTemplateFactory()));
        assertEquals("from url", processor.process(base + "/page.ftl", model));
        assertEquals("from file", processor.process("page.ftl", model));
    }

    @Test
    public void resilientLoaderServesTheLocalCopyWhenTheUrlFails() throws Exception {
        // Keyed by the base URL with a trailing slash, so every template path served in this test
        // starts with that prefix.
        Map<String, String> breakers = Map.of(base + "/", "resilient-" + base);
        ResilientURLTemplateLoader loader = new ResilientURLTemplateLoader(
                Files.createTempDirectory("copies").toString(), breakers, 0);
        TemplateProcessor processor = new TemplateProcessor(new GenericTemplateFactory(loader, 0, false));

        pages.put("/page.ftl", "Hello ${name}");
        // This first successful fetch is what the later fallbacks rely on; new.ftl below never
        // loads successfully and so has no copy.
        assertEquals("Hello Ann", processor.process(base + "/page.ftl", model));

        pages.put("/page.ftl", "500");
        // A 500 from the server must still render the content from the earlier successful fetch.
        assertEquals("error status", "Hello Ann", processor.process(base + "/page.ftl", model));

        pages.put("/new.ftl", "500");
        try {
            // No fetch of new.ftl ever succeeded, so the failure must carry
            // LocalFileNotFoundException somewhere in its cause chain.
            processor.process(base + "/new.ftl", model);
            fail("no local copy yet");
        } catch (Exception e) {
            assertTrue(hasCause(e, LocalFileNotFoundException.class));
        }

        // With the server gone, a refused connection must take the same fallback as an error
        // status.
        server.stop(0);
        assertEquals("server down", "Hello Ann", processor.process(base + "/page.ftl", model));
    }

    @Test
    public void urlFactoryUsesARegisteredProtocolHandler() throws Exception {
        // Handler that answers any URL with the text memory followed by the URL path, without
        // touching the network.
        URLStreamHandler memory = new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new URLConnection(url) {
                    public void connect() {
                    }
                    public InputStream getInputStream() {
                        return new ByteArrayInputStream(("memory " + url.getPath()).getBytes(StandardCharsets.UTF_8));
                    }
                };
            }

            // The proxy overload delegates, so callers that pass a Proxy get the same in-memory
            // connection.
            @Override
            protected URLConnection openConnection(URL url, Proxy proxy) {
                return openConnection(url);
            }
        };
        // The handler is registered under the mem scheme, and the loader then resolves the
        // mem:/a.ftl location through this factory.
        URLFactory urlFactory = new URLFactory(Map.of("mem", memory));
        ResilientURLTemplateLoader loader = new ResilientURLTemplateLoader(Files.createTempDirectory("copies").toString());
        loader.setUrlFactory(urlFactory);

        assertEquals("memory /a.ftl", new TemplateProcessor(new GenericTemplateFactory(loader, 0, false)).process("mem:/a.ftl", model));
        // http still resolves through the factory, while a string with no scheme or with an
        // unregistered scheme must throw MalformedURLException.
        assertEquals("http", urlFactory.create(base).getProtocol());
        for (String bad : new String[]{"no-protocol", "unknown:/a.ftl"}) {
            try {
                urlFactory.create(bad);
                fail(bad);
            } catch (MalformedURLException expected) {
            }
        }
    }

    /**
     * Starts at e itself and walks the cause chain, so a match at any depth counts, including the
     * top-level exception.
     */
    private static boolean hasCause(Throwable e, Class<?> type) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
