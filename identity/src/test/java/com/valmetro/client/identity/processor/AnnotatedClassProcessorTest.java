/*
 * Checks the annotation processor in two ways: through the map it generated at build time for the
 * test providers, and through compile failures for misused annotations. The first test reads
 * AnnotatedClassMapFactory.create(), which maps each @AttributeName value to the names of the
 * classes that carry it. The second test compiles in-memory sources with the system Java compiler.
 * It passes the test class path as both the class path and the processor path so the registered
 * processor runs, then expects compilation to fail with a message carrying the
 * "AnnotatedClassProcessor: " prefix.
 */
package com.valmetro.client.identity.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valmetro.client.identity.pingfederate.AttributeProvider;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

public class AnnotatedClassProcessorTest {

    /** The test sources carry @AttributeName and were compiled with the registered processor. */
    @Test
    public void generatedMapListsEveryClassUnderEachName() throws Exception {
        Map<String, List<String>> map = AnnotatedClassMapFactory.create();

        // Exactly two names are expected: "mail" is declared on both test providers and "email"
        // only on MailAttributeProvider.
        assertEquals(new HashSet<>(Arrays.asList("mail", "email")), map.keySet());
        // The values are compared as sets because the order of the classes listed under one name
        // is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(MailAttributeProvider.class.getName(), MailAliasProvider.class.getName())),
                new HashSet<>(map.get("mail")));
        assertEquals(Arrays.asList(MailAttributeProvider.class.getName()), map.get("email"));
    }

    @Test
    public void misusedAnnotationFailsCompilation() throws Exception {
        // head and impl are shared by every case, so each source breaks exactly one rule: the
        // target kind, visibility, abstractness, missing interface, missing default constructor or
        // an empty value.
        String head = "package p; import com.valmetro.client.identity.annotation.AttributeName;"
                + " import com.valmetro.client.identity.pingfederate.AttributeProvider;";
        String impl = " implements AttributeProvider<String,String> { public String apply(String s) { return s; } ";

        assertCompileError(head + "@AttributeName(\"a\") public interface X {}", "only applicable to classes");
        assertCompileError(head + "@AttributeName(\"a\") class X" + impl + "}", "Class p.X must be public");
        assertCompileError(head + "@AttributeName(\"a\") public abstract class X" + impl + "}", "Class p.X must not be abstract");
        assertCompileError(head + "@AttributeName(\"a\") public class X {}", "must implement the interface " + AttributeProvider.class.getName());
        assertCompileError(head + "@AttributeName(\"a\") public class X" + impl + " public X(int i) {} }",
                "must provide public default non-argument constructor");
        // An empty string among several values is enough to fail, with the same message as an
        // unassigned value.
        assertCompileError(head + "@AttributeName({\"a\", \"\"}) public class X" + impl + "}", "value of @AttributeName is not assigned or empty.");
    }

    private static void assertCompileError(String source, String message) throws Exception {
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Class files go to a fresh temporary directory so the compiled output stays apart from
        // the build output.
        File out = Files.createTempDirectory("proc").toFile();
        String cp = System.getProperty("java.class.path");
        // The URI path p/X.java matches package p and class X, and the source text is returned
        // exactly as given.
        JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///p/X.java"), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return source;
            }
        };
        boolean ok = compiler.getTask(null, null, diagnostics,
                Arrays.asList("-classpath", cp, "-processorpath", cp, "-d", out.getPath()), null, Arrays.asList(file)).call();

        // The diagnostics are joined before the asserts so that a failing assertion shows every
        // message the compiler reported.
        String messages = diagnostics.getDiagnostics().stream().map(d -> d.getMessage(null)).collect(Collectors.joining("\n"));
        assertFalse(source, ok);
        // Both the processor prefix and the rule text must appear, so an error from another
        // source, such as a plain javac error, does not pass the check.
        assertTrue(messages, messages.contains("AnnotatedClassProcessor: ") && messages.contains(message));
    }
}
