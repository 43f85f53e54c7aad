package com.valmetro.client.identity.utils.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mailer that sends mail at once over SMTP with JavaMail. The port and other settings come from
 * the standard mail.smtp.* system properties; a null host leaves JavaMail's default.
 */
public class SyncMailer implements Mailer {

    private static final Log log = LogFactory.getLog(SyncMailer.class);

    private volatile String host;

    public SyncMailer(String host) {
        this.host = host;
    }

    /**
     * Sets (or resets) the SMTP host.
     * @param host The name of the SMTP host.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns once the SMTP server has accepted the mail; any failure is thrown to the caller.
     */
    public void send(MailTemplate mail) throws Exception {
        Properties props = new Properties(System.getProperties());
        if (host != null) {
            props.put("mail.smtp.host", host);
        }
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        if (mail.getFrom() != null) {
            message.setFrom(new InternetAddress(mail.getFrom()));
        }
        for (String to : mail.getTo()) {
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        }
        message.setSubject(mail.getSubject(), "UTF-8");
        message.setText(mail.getBody(), "UTF-8");
        Transport.send(message);
        if (log.isDebugEnabled()) log.debug("Sent: " + mail);
    }
}
