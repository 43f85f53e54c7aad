package com.valmetro.client.identity.utils.mail;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A mail ready to be sent: sender, recipients, subject and body. Bound with JAXB, so a template
 * rendered to XML such as
 * <pre>&lt;mail&gt;&lt;from&gt;a@x&lt;/from&gt;&lt;to&gt;b@x&lt;/to&gt;&lt;subject&gt;..&lt;/subject&gt;&lt;body&gt;..&lt;/body&gt;&lt;/mail&gt;</pre>
 * becomes one; each recipient is one &lt;to&gt; element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MailTemplate {

    private String from;

    @XmlElement(name = "to")
    private List<String> to = new ArrayList<String>();

    private String subject;

    private String body;

    public String getFrom() {
        return from;
    }

    public List<String> getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return String.format("From: %s%nTo: %s%nSubject: %s%n%n%s", from, to, subject, body);
    }
}
