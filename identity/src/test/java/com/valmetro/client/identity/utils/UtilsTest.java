/*
 * Exercises the Utils helpers on Spring's mock request: the client address, locale detection with
 * its parameter, cookie and browser fallbacks, locale parsing and filtering, cookie creation and
 * lookup, and path resolution. Each test changes one request step by step, so later asserts depend
 * on the state left by earlier steps.
 */
package com.valmetro.client.identity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UtilsTest {

    @Test
    public void clientIpFromForwardedHeaderElseRemoteAddress() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.1");
        assertEquals("10.0.0.1", Utils.getClientIP(request));
        // Once the forwarded header is present, it takes precedence over the remote address.
        request.addHeader("X-Forwarded-For", "192.0.2.7");
        assertEquals("192.0.2.7", Utils.getClientIP(request));
        // addHeader appends a second value to the header, and the expected result is the last
        // address in that comma-separated value.
        request.addHeader("X-Forwarded-For", "198.51.100.1, 192.0.2.9");
        assertEquals("the address the nearest proxy appended", "192.0.2.9", Utils.getClientIP(request));
    }

    @Test
    public void detectLocaleByParameterThenCookieThenBrowser() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Both parameters are set and "locale" is read before "lang": fr_CA gives CANADA_FRENCH,
        // and once it is removed, "de" gives GERMAN.
        request.setParameter("locale", "fr_CA");
        request.setParameter("lang", "de");
        assertEquals(Locale.CANADA_FRENCH, Utils.detectLocale(request));

        request.removeParameter("locale");
        assertEquals(Locale.GERMAN, Utils.detectLocale(request));

        request.removeAllParameters();
        // The browser locale is set before the cookies so that every later fallback lands on
        // ITALIAN.
        request.addPreferredLocale(Locale.ITALIAN);
        request.setCookies(new Cookie("lang", "fr"));
        assertEquals(Locale.FRENCH, Utils.detectLocale(request));

        // An invalid cookie value is not used as is and does not stop detection; the browser
        // locale wins.
        request.setCookies(new Cookie("lang", "xx_YYY"));
        assertEquals("an invalid cookie falls back to the browser", Locale.ITALIAN, Utils.detectLocale(request));

        // setCookies() with no arguments clears the cookies, so an invalid locale parameter alone
        // also falls back to the browser locale.
        request.setCookies();
        request.setParameter("locale", "xx_YYY");
        assertEquals(Locale.ITALIAN, Utils.detectLocale(request));
    }

    @Test
    public void parseAndFilterLocale() {
        // Up to three underscore-separated parts map to language, country and variant; four parts
        // or an empty string give null.
        assertEquals(new Locale("en", "CA", "x"), Utils.parseLocale("en_CA_x"));
        assertNull(Utils.parseLocale("a_b_c_d"));
        assertNull(Utils.parseLocale(""));
        // The two-argument form returns the given default for a rejected value, and ENGLISH when
        // that default is null.
        assertEquals(Locale.FRENCH, Utils.parseLocale("zz_QQ", Locale.FRENCH));
        assertEquals(Locale.ENGLISH, Utils.parseLocale("zz_QQ", null));

        // A locale whose language is in the allowed list is kept; German with "en" and "fr"
        // allowed becomes ENGLISH, as does any locale when the list is null.
        assertEquals(Locale.FRENCH, Utils.filterLocale(Locale.FRENCH, "en", "fr"));
        assertEquals(Locale.ENGLISH, Utils.filterLocale(Locale.GERMAN, "en", "fr"));
        assertEquals(Locale.ENGLISH, Utils.filterLocale(Locale.FRENCH, (String[]) null));
    }

    @Test
    public void createCookieTakesDomainFromServerNameAndGetCookieFindsIt() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setServerName("www.shop.example");
        request.setSecure(true);
        Cookie cookie = Utils.createCookie("lang", "fr", request, 60);
        assertEquals(".shop.example", cookie.getDomain());
        assertEquals("/", cookie.getPath());
        assertTrue(cookie.getSecure());
        assertEquals(60, cookie.getMaxAge());

        // Neither localhost nor an IPv4 address gets a domain on the cookie.
        request.setServerName("localhost");
        assertNull(Utils.createCookie("lang", "fr", request, 60).getDomain());
        request.setServerName("192.0.2.10");
        assertNull(Utils.createCookie("lang", "fr", request, 60).getDomain());

        Cookie other = new Cookie("other", "1");
        // getCookie finds the cookie by name among several and returns that same instance; it
        // returns null for an unknown name or for a request with no cookies.
        request.setCookies(other, cookie);
        assertSame(cookie, Utils.getCookie("lang", request));
        assertNull(Utils.getCookie("missing", request));
        assertNull(Utils.getCookie("lang", new MockHttpServletRequest()));
    }

    @Test
    public void resolvePathOfAbsoluteRelativeAndMissingFiles() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("resolve").toFile();
        // An existing absolute path resolves to its canonical form.
        assertEquals(dir.getCanonicalPath(), Utils.resolvePath(dir.getPath()));
        assertFalse(Utils.isRelativePath(dir));
        assertTrue(Utils.isRelativePath(new File("a/b")));

        // relative paths resolve beside the classes folder, then under the class path root
        assertEquals(new File("target/test-classes").getCanonicalPath(), Utils.resolvePath("test-classes"));
        // A missing path throws IOException whether it is absolute or relative, rather than
        // returning a path.
        try {
            Utils.resolvePath(new File(dir, "missing").getPath());
            fail("missing absolute path");
        } catch (IOException expected) {
        }
        try {
            Utils.resolvePath("no-such-folder");
            fail("missing relative path");
        } catch (IOException expected) {
        }
    }
}
