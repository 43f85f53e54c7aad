/*
 * Tests the template factories through TemplateProcessor, using templates written to temporary
 * folders. It covers locale lookup, output to a string or to a writer, search order across several
 * folders, caching with forced refresh, turning caching off with delay 0, and the configurable
 * factory. That factory reads freemarker.properties from the class path and fails when it is
 * loaded from an archive that does not contain one.
 */
package com.valmetro.client.identity.utils.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import freemarker.cache.FileTemplateLoader;
import freemarker.template.Configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class TemplateFactoryTest {

    /**
     * Every template renders its name variable from this model, so each expected result ends in
     * "Ann".
     */
    private final Map<String, Object> model = new HashMap<>(Map.of("name", "Ann"));

    /**
     * The arguments alternate file name and text: ("a.ftl", "x", "b.ftl", "y") writes two files.
     * An odd count throws on the missing text.
     */
    static File folder(String... namesAndTexts) throws IOException {
        File dir = Files.createTempDirectory("tpl").toFile();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            write(new File(dir, namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        return dir;
    }

    static void write(File file, String text) throws IOException {
        // The text is written as UTF-8 and replaces the contents of any existing file.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fileTemplatesRenderAsStringOrToWriterWithLocale() throws Exception {
        File dir = folder("page.ftl", "Hello ${name}", "page_fr.ftl", "Bonjour ${name}");
        TemplateProcessor processor = new TemplateProcessor(new FileTemplateFactory(dir.getPath()));

        // No page_en.ftl exists, so English falls back to page.ftl, while French finds
        // page_fr.ftl.
        assertEquals("Hello Ann", processor.process("page.ftl", model, Locale.ENGLISH));
        StringWriter out = new StringWriter();
        processor.process("page.ftl", model, out, Locale.FRENCH);
        assertEquals("Bonjour Ann", out.toString());
    }

    @Test
    public void severalFoldersAreSearchedInOrderAndAMissingFolderFails() throws Exception {
        File first = folder("page.ftl", "first");
        File second = folder("page.ftl", "second", "other.ftl", "other");
        // The folders are searched in the order given, so page.ftl comes from the first folder;
        // other.ftl exists only in the second.
        TemplateProcessor processor = new TemplateProcessor(new FileTemplateFactory(first.getPath(), second.getPath()));
        assertEquals("first", processor.process("page.ftl", model));
        assertEquals("other", processor.process("other.ftl", model));

        try {
            // A missing folder makes the constructor throw IOException at once, before any
            // template is loaded.
            new FileTemplateFactory(new File(first, "missing").getPath());
            fail("missing folder");
        } catch (IOException expected) {
        }
    }

    @Test
    public void cachedTemplateIsRefreshedOnRequestAndDelayZeroTurnsCachingOff() throws Exception {
        File dir = folder("page.ftl", "v1", "page_fr.ftl", "fr");
        // The long update delay keeps the first version cached, while a delay of 0 makes the
        // generic factory check the file on every call.
        TemplateProcessor cached = new TemplateProcessor(new FileTemplateFactory(3600, dir.getPath()));
        TemplateProcessor uncached = new TemplateProcessor(new GenericTemplateFactory(new FileTemplateLoader(dir), 0));
        assertEquals("v1", cached.process("page.ftl", model, Locale.ENGLISH));
        assertEquals("v1", uncached.process("page.ftl", model, Locale.ENGLISH));
        assertEquals("localized lookup", "fr", uncached.process("page.ftl", model, Locale.FRENCH));

        write(new File(dir, "page.ftl"), "v2");
        // The cached processor still returns v1 after the file changes; passing true as the last
        // argument forces a reload, which returns v2.
        assertEquals("v1", cached.process("page.ftl", model, Locale.ENGLISH));
        assertEquals("v2", cached.process("page.ftl", model, Locale.ENGLISH, true));
        assertEquals("v2", uncached.process("page.ftl", model, Locale.ENGLISH));
    }

    @Test
    public void configurableFactoryReadsFreemarkerPropertiesFromTheClassPath() throws Exception {
        // Relies on a freemarker.properties file and configured.ftl being on the test class path.
        assertEquals("Configured Ann", new TemplateProcessor(new ConfigurableTemplateFactory()).process("configured.ftl", model));
    }

    @Test
    public void configurableFactoryInAnArchiveReportsTheMissingPropertiesFile() throws Exception {
        // The archive holds only the two factory classes and no freemarker.properties.
        File jar = File.createTempFile("factory", ".jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> type : new Class<?>[]{ConfigurableTemplateFactory.class, TemplateFactory.class}) {
                String name = type.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                out.write(type.getClassLoader().getResourceAsStream(name).readAllBytes());
            }
        }
        // The class path is the archive plus the locations of FreeMarker and commons-logging. With
        // the platform loader as parent, the test class path and its properties file are not
        // visible to the new loader.
        URL[] classPath = {jar.toURI().toURL(), Configuration.class.getProtectionDomain().getCodeSource().getLocation(),
                LogFactory.class.getProtectionDomain().getCodeSource().getLocation()};
        try (URLClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader())) {
            loader.loadClass(ConfigurableTemplateFactory.class.getName()).getConstructor().newInstance();
            fail("no freemarker.properties in the archive");
        } catch (InvocationTargetException e) {
            // The reflective constructor call wraps the factory's exception in an
            // InvocationTargetException, so the check is made on its cause.
            assertTrue(e.getCause().toString(), e.getCause() instanceof FileNotFoundException);
        }
    }
}
