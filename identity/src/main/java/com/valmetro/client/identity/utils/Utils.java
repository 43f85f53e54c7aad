package com.valmetro.client.identity.utils;

import com.valmetro.client.identity.utils.audit.SanitizingLogWrapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public final class Utils {

  private static final SanitizingLogWrapper log = SanitizingLogWrapper.getLog(Utils.class);
  private static final String x_forwarded_for = "x-forwarded-for";

  private static final String LOCALE_VAR = "locale";
  private static final String LANGUAGE_VAR = "lang";

  private static final int LOCALE_LANGUAGE = 0, LOCALE_COUNTRY = 1, LOCALE_VARIANT = 2;

  private Utils() {
  }

  public static String getClientIP(HttpServletRequest req) {
    String clientIp = null;

    @SuppressWarnings("unchecked")
    Enumeration<String> hn = req.getHeaderNames();
    while (hn.hasMoreElements()) {
      String header = hn.nextElement();
      if (x_forwarded_for.equalsIgnoreCase(header)) {
        // Each proxy appends the address it received the request from, so the last entry is the
        // one the nearest proxy saw. Entries before it come from the client and can be forged.
        for (Enumeration<String> values = req.getHeaders(header); values.hasMoreElements();)
          clientIp = values.nextElement();
      }
    }
    if (clientIp == null)
      clientIp = req.getRemoteAddr();
    else
      clientIp = clientIp.substring(clientIp.lastIndexOf(',') + 1).trim();

    return clientIp;
  }

  /**
   * Get real(actual existing) path for argument {@code path}.
   *
   * @param path - relative, absolute or materialized path of target file.
   * @return - <b>materialized</b> path designating file absolutized given target {@code path}
   * @throws IOException
   * @throws URISyntaxException
   */
  public static String resolvePath(String path) throws IOException, URISyntaxException {

    File parent = null;

    // A relative path is tried first next to the code source location and then under the class
    // loader's root resource.
    Path p = Paths.get(path);
    if (!p.isAbsolute()) {
      URI location = Utils.class.getProtectionDomain().getCodeSource().getLocation().toURI();

      parent = Paths.get(location).resolveSibling(path).toFile().getCanonicalFile();

      if (!parent.exists()) {
        String firstCandidate = parent.getCanonicalPath();
        // A class path of archives has no root folder, and the lookup returns null.
        URL root = Utils.class.getClassLoader().getResource(".");
        if (root == null)
          throw new IOException(String.format("[%s] does not exist. Create it to proceed further.", firstCandidate));
        parent = Paths.get(root.toURI()).resolve(path).toFile().getCanonicalFile();
        if (!parent.exists())
          throw new IOException(String.format("Neither [%s] nor [%s] exist. Create one to proceed further.", firstCandidate, parent));
      }
    }
    else {
      parent = Paths.get(path).toFile().getCanonicalFile();
    }

    // Only the absolute branch can get here with a missing file; the relative branch has already
    // thrown.
    if (!parent.exists()) {
      throw new IOException(String.format("[%s] does not exist. Create it to proceed further.", parent));
    }

    log.debug(String.format("Original path: [%s] -> Resolved path: [%s]", path, parent));

    return parent.getCanonicalPath();
  }

  /**
   * Determines whether or not the supplied path is relative or absolute.
   *
   * @param file A file or directory.
   * @return True if the supplied path is relative, false otherwise.
   */
  public static boolean isRelativePath(File file) {
    boolean rel = false;

    try {
      String absPath = file.getCanonicalPath();
      absPath = absPath.substring(absPath.indexOf(File.separatorChar) + 1);

      String relative = file.getPath();
      int idx = relative.indexOf(File.separatorChar);
      if (idx > -1) {
        relative = relative.substring(idx + 1);
        rel = !absPath.equals(relative);
      }
      else
        rel = true;
    } catch (IOException e) {
      throw new RuntimeException("Invalid path spec: " + file, e);
    }

    return rel;
  }

  public static Cookie getCookie(String name, HttpServletRequest request) {
    Cookie[] cookies = request.getCookies();
    if (cookies != null && cookies.length > 0) {
      for (Cookie cc : cookies) {
        if (cc.getName().equals(name)) {
          return cc; // we needs only first such cookie
        }
      }
    }
    return null;
  }

  /**
   *
   * @return user browser's detected locale or from request parameter. If locale cannot be determined from these - <br>
   *         English locale is what returns.
   */
  @SuppressWarnings("boxing")
  public static Locale detectLocale(HttpServletRequest req) {
    Locale locale = null;

    String inputLocale = req.getParameter(LOCALE_VAR);

    if (inputLocale == null || inputLocale.isEmpty()) {
      inputLocale = req.getParameter(LANGUAGE_VAR);
    }

    locale = parseLocale(inputLocale);
    if (locale != null)
      return locale;
    else {
      Locale userBrowserLocale = req.getLocale();
      Cookie language = getCookie(LANGUAGE_VAR, req);
      if (language != null) {
        // An invalid cookie value falls back to the browser locale, or to English if that is null.
        return parseLocale(language.getValue(), userBrowserLocale);
      }
      return userBrowserLocale == null ? Locale.ENGLISH : userBrowserLocale;
    }
  }

  /**
   * Convert string representation of a locale in the form {LANGUAGE}_{COUNTRY}_{VARIANT} into a Locale object. No more than 2 underscores are allowed to be present.
   *
   * @param inputLocale string representing input locale
   * @return locale object for allowable {@code String} values of input locale; otherwise {@code defaultLocale}, or ENGLISH if that is null
   */
  @SuppressWarnings("boxing")
  public static Locale parseLocale(String inputLocale, Locale defaultLocale) {
    Locale le = parseLocale(inputLocale);

    if (le == null) {
      le = defaultLocale != null ? defaultLocale : Locale.ENGLISH;

      if (inputLocale != null)
        log.warn(String.format("Invalid locale: [%s]. Using [%s] instead.", inputLocale, le));
    }
    return le;
  }

  public static Locale parseLocale(String inputLocale) {
    if (inputLocale == null || inputLocale.length() == 0)
      return null;

    Locale le = null;
    String[] tokens = inputLocale.split("_");
    // Four or more tokens match no case and give null. For example "en_CA" becomes language "en"
    // and country "CA".
    switch (tokens.length) {
      case 1:
        le = new Locale(tokens[LOCALE_LANGUAGE]);
        break;
      case 2:
        le = new Locale(tokens[LOCALE_LANGUAGE], tokens[LOCALE_COUNTRY]);
        break;
      case 3:
        le = new Locale(tokens[LOCALE_LANGUAGE], tokens[LOCALE_COUNTRY], tokens[LOCALE_VARIANT]);
        break;
    }

    // validating
    if (le != null) {
      // The ISO3 lookups throw MissingResourceException for unknown codes, which turns the result
      // into null. An empty country passes.
      try {
        le.getISO3Language();
        le.getISO3Country();
      } catch (MissingResourceException e) {
        le = null;
      }
    }
    return le;
  }

  public static Locale filterLocale(Locale locale, String... languageFilter) {

    // A null filter means English. Otherwise the language must equal one entry exactly.
    if (languageFilter == null)
      return Locale.ENGLISH;

    if (!Arrays.asList(languageFilter).contains(locale.getLanguage())) {
      log.warn(String.format("Not supported locale: [%s]. Using [%s] instead.", locale, Locale.ENGLISH));
      return Locale.ENGLISH;
    }

    return locale;
  }

  public static Cookie createCookie(String name, String value, HttpServletRequest request, int age) {
    return createCookie(name, value, request, age, null);
  }

  public static Cookie createCookie(String name, String value, HttpServletRequest request, int age, String domain) {

    // With no domain given, the last two host labels are used, so "a.b.c" gives ".b.c". "abc."
    // splits to one field and gives "abc". A host with no dot, a numeric IPv4 address, or any
    // failure, leaves the domain unset.
    if (domain == null) {
      try {
        String hostname = request.getServerName();
        if (hostname.indexOf('.') > 0 && !hostname.matches("[0-9.]+")) {
          String[] fields = hostname.split("\\.");
          if (fields.length == 1)
            domain = fields[0];
          else {
            StringBuilder sb = new StringBuilder(".").append(fields[fields.length - 2]).append(".").append(fields[fields.length - 1]);
            domain = sb.toString();
          }
        }
      } catch (Exception e) {
        // ignore
      }
    }

    return createCookie(name, value, domain, age, request.isSecure());
  }

  public static Cookie createCookie(String name, String value, String domain, int age, boolean isSecure) {

    Cookie c = new Cookie(name, value);
    c.setPath("/");
    if (domain != null && domain.length() > 0)
      c.setDomain(domain);

    c.setSecure(isSecure);
    c.setMaxAge(age);
    return c;
  }
}
