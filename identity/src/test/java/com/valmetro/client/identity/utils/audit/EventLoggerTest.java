/*
 * Attaches in-memory handlers to the global java.util.logging loggers "eventLogger" and
 * "eventLcdLogger", then checks what EventLogger writes to each. A LogEvent is written as one
 * tab-separated line with its newlines escaped. Only one of the four logging calls in the first
 * test also reaches the LCD log. The other tests check how LogEvent.Builder formats attributes and
 * missing data, how each SanitizingRules value transforms text, and which rule
 * SanitizingLogWrapper uses by default.
 */
package com.valmetro.client.identity.utils.audit;

import static org.junit.Assert.assertEquals;

import com.valmetro.client.identity.utils.audit.SanitizingLogWrapper.SanitizingRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** commons-logging writes to java.util.logging in these tests (see the surefire settings). */
public class EventLoggerTest {

    private final List<String> events = new ArrayList<>();
    private final List<String> lcdEvents = new ArrayList<>();
    private final Handler eventHandler = collect(events);
    private final Handler lcdHandler = collect(lcdEvents);

    /**
     * The handler keeps only the raw message text; the level and any formatting are ignored.
     */
    private static Handler collect(List<String> into) {
        return new Handler() {
            public void publish(LogRecord record) {
                into.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
    }

    /**
     * Loggers are global, so handlers are added before each test and removed after it; otherwise
     * they would pile up across tests and collect duplicate lines.
     */
    @Before
    public void listen() {
        Logger.getLogger("eventLogger").addHandler(eventHandler);
        Logger.getLogger("eventLcdLogger").addHandler(lcdHandler);
    }

    @After
    public void stopListening() {
        Logger.getLogger("eventLogger").removeHandler(eventHandler);
        Logger.getLogger("eventLcdLogger").removeHandler(lcdHandler);
    }

    @Test
    public void eventRecordIsWrittenToTheEventLogsOnOneLine() {
        Map<String, Object> attrs = new LinkedHashMap<>();
        attrs.put("channel", "web");
        LogEvent event = new LogEvent.Builder("app1", "login", "ok")
                .uuid("u-1").requesterIP("192.0.2.7")
                .attributes(attrs).addAttribute("note", "line1\nline2")
                .data("payload").build();
        // The newline in the "note" attribute appears as a backslash followed by n, which keeps
        // the record on a single line.
        String expected = "appId=app1\taction=login\tstatus=ok\ttelusuuid=u-1\trequesterIp=192.0.2.7\t"
                + "attributes=[channel=web,note=line1\\nline2]\tdata=[payload]";

        EventLogger.logEvent(event);
        EventLogger.logEvent(event, true);
        EventLogger.logEvent(event, false);
        EventLogger.logEvent((AuditRecord) event);

        // All four calls write the same line to the event log, but the LCD log receives that line
        // only once.
        assertEquals(List.of(expected, expected, expected, expected), events);
        assertEquals(List.of(expected), lcdEvents);
    }

    @Test
    public void builderFormatsAttributesAndMissingData() {
        // Unset fields are left out of the text, a name added without a value prints bare, and
        // missing data prints as "null".
        assertEquals("action=a\tattributes=[x=1,y]\tdata=null",
                new LogEvent.Builder().action("a").addAttribute("x", 1).attributes("y").build().toString());
    }

    @Test
    public void sanitizingRules() {
        // The input holds quotes, angle brackets and CR LF, so each rule's treatment of each kind
        // of character is visible.
        String input = "say \"hi\" <a>\r\n";
        // JavaEncoding escapes quotes and line breaks, HtmlEncoding escapes quotes and brackets
        // but keeps CR LF, HtmlJavaEncoding does both, LineBreakEncoding escapes only CR LF, and
        // LineBreakRemovalRule drops CR LF.
        assertEquals("say \\\"hi\\\" <a>\\r\\n", SanitizingRules.JavaEncoding.sanitize(input));
        assertEquals("say &quot;hi&quot; &lt;a&gt;\r\n", SanitizingRules.HtmlEncoding.sanitize(input));
        assertEquals("say &quot;hi&quot; &lt;a&gt;\\r\\n", SanitizingRules.HtmlJavaEncoding.sanitize(input));
        assertEquals("say \"hi\" <a>\\r\\n", SanitizingRules.LineBreakEncoding.sanitize(input));
        assertEquals("say \"hi\" <a>", SanitizingRules.LineBreakRemovalRule.sanitize(input));
        // Every rule returns null for null input.
        for (SanitizingRules rule : SanitizingRules.values()) {
            assertEquals(null, rule.sanitize(null));
        }

        List<String> messages = new ArrayList<>();
        Handler handler = collect(messages);
        Logger.getLogger("sanitized").addHandler(handler);
        // getLog without a rule sanitizes the message text; the captured text shows that
        // JavaEncoding is applied.
        SanitizingLogWrapper.getLog("sanitized").warn(input);
        Logger.getLogger("sanitized").removeHandler(handler);
        assertEquals("JavaEncoding is the default rule", List.of("say \\\"hi\\\" <a>\\r\\n"), messages);
    }
}
