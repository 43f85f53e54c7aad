/*
 * Tests sending mail built from Freemarker templates through a GreenMail SMTP server on a free
 * loopback port. Each test's setup writes two templates to a fresh temp folder: welcome.ftl
 * renders an XML mail document with a sender, one recipient element per address, a subject and a
 * body, and plain.ftl renders plain text. The mail helper fills the model and asks the shared
 * template factory for a MailTemplate, which the sync and async mailers then send. The mailers are
 * given only the host, and the port is put in the mail.smtp.port system property, which setup sets
 * and teardown clears.
 */
package com.valmetro.client.identity.utils.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.valmetro.client.identity.utils.mail.factory.FreemarkerMailTemplateFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailerTest {

    private GreenMail greenMail;
    private final FreemarkerMailTemplateFactory templates = new FreemarkerMailTemplateFactory();

    @Before
    public void start() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once finds a free port for GreenMail to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        // Cleared again in stop, so the port doesn't carry over into other tests running in the
        // same JVM.
        System.setProperty("mail.smtp.port", String.valueOf(port));

        File dir = Files.createTempDirectory("mail").toFile();
        // The list directive emits one to element per address in the model's to list, so two
        // recipients give two to elements.
        Files.write(new File(dir, "welcome.ftl").toPath(), ("<mail><from>noreply@example.com</from>"
                + "<#list to as address><to>${address}</to></#list>"
                + "<subject>Welcome ${name}</subject><body>Hello ${name}</body></mail>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "plain.ftl").toPath(), "Hello ${name}".getBytes(StandardCharsets.UTF_8));
        templates.setTemplateFolder(dir.getPath());
    }

    @After
    public void stop() {
        greenMail.stop();
        System.clearProperty("mail.smtp.port");
    }

    /**
     * Builds a model holding the name and the recipient list and renders welcome.ftl for English;
     * it is also called from pool threads in the concurrency test.
     */
    private MailTemplate mail(String name, String... to) throws Exception {
        Map<String, Object> model = new HashMap<>();
        model.put("name", name);
        model.put("to", Arrays.asList(to));
        return templates.getInstance(model, "welcome.ftl", Locale.ENGLISH);
    }

    @Test
    public void templateMailIsSentOverSmtp() throws Exception {
        new SyncMailer("127.0.0.1").send(mail("Ann", "ann@example.com", "bob@example.com"));

        MimeMessage[] received = greenMail.getReceivedMessages();
        // GreenMail keeps one copy for each recipient, so one mail to two addresses gives two
        // received messages, and each copy carries the full TO list.
        assertEquals("one copy per recipient", 2, received.length);
        assertEquals("Welcome Ann", received[0].getSubject());
        assertEquals("Hello Ann", GreenMailUtil.getBody(received[0]));
        assertEquals("noreply@example.com", received[0].getFrom()[0].toString());
        assertEquals("[ann@example.com, bob@example.com]", Arrays.toString(received[0].getRecipients(Message.RecipientType.TO)));
    }

    @Test
    public void asyncMailerSendsInTheBackgroundAndLogsFailures() throws Exception {
        List<LogRecord> errors = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                errors.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Collects the records logged by AsyncMailer's logger, so the test can find the failure
        // for the bad address; the handler is removed in finally because the logger is global.
        Logger.getLogger(AsyncMailer.class.getName()).addHandler(handler);
        AsyncMailer mailer = new AsyncMailer("127.0.0.1", 2);
        try {
            mailer.send(mail("Ann", "ann@example.com"));
            mailer.send(mail("Bob", "bob@example.com"));
            // This address is expected to fail in the background and not in send, then show up as
            // a logged error that names Eve.
            mailer.send(mail("Eve", "not an address"));
            // Waits up to 10 s for the two good mails, then polls up to 100 times 50 ms (5 s in
            // all) until some record carries a throwable.
            assertTrue(greenMail.waitForIncomingEmail(10000, 2));
            for (int i = 0; i < 100 && errors.stream().noneMatch(r -> r.getThrown() != null); i++) {
                Thread.sleep(50);
            }
        } finally {
            // Closed in finally, so the mailer is shut down even when an assertion fails.
            mailer.close();
            Logger.getLogger(AsyncMailer.class.getName()).removeHandler(handler);
        }
        List<String> subjects = new ArrayList<>();
        for (MimeMessage message : greenMail.getReceivedMessages()) {
            subjects.add(message.getSubject());
        }
        // Sorted because the background sends can arrive in either order.
        subjects.sort(null);
        assertEquals(Arrays.asList("Welcome Ann", "Welcome Bob"), subjects);
        // Checked by message prefix and name, which shows the failure was logged for that mail;
        // send itself returned normally.
        assertTrue(errors.stream().anyMatch(r -> r.getMessage().startsWith("Error while sending") && r.getMessage().contains("Eve")));
    }

    @Test
    public void sharedUnmarshallerServesConcurrentCalls() throws Exception {
        // One unmarshaller is set on the factory and shared by all calls. 400 renders on 4 threads
        // check that each result keeps its own subject.
        templates.setUnmarshaller(JAXBContext.newInstance(MailTemplate.class).createUnmarshaller());
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<MailTemplate>> mails = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            String name = "n" + i;
            mails.add(pool.submit(() -> mail(name, name + "@example.com")));
        }
        for (int i = 0; i < 400; i++) {
            // Futures are read in submission order, so result i must have the subject Welcome ni;
            // a mix-up between threads would show as a wrong subject or an exception from get.
            assertEquals("Welcome n" + i, mails.get(i).get().getSubject());
        }
        pool.shutdown();
    }

    @Test
    public void templateThatIsNoMailDocumentFailsToUnmarshal() throws Exception {
        try {
            // plain.ftl renders text that is not an XML mail document, so the factory's
            // unmarshalling step must throw JAXBException.
            templates.getInstance(new HashMap<>(Map.of("name", "Ann")), "plain.ftl", Locale.ENGLISH);
            fail("not a mail document");
        } catch (JAXBException expected) {
        }
    }
}
