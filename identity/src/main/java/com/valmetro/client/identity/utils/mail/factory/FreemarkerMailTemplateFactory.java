/*
 * Renders a named template with a model and locale into a string, then parses that string as XML
 * into a MailTemplate through JAXB. setTemplateFolder must run before getInstance, since it
 * creates the template processor. Parsing goes through a delegate. By default the delegate makes a
 * fresh Unmarshaller per call; setUnmarshaller swaps in one shared Unmarshaller guarded by a lock.
 * Every parse uses a stream reader with external entities turned off.
 */
package com.valmetro.client.identity.utils.mail.factory;

import com.valmetro.client.identity.utils.freemarker.FileTemplateFactory;
import com.valmetro.client.identity.utils.freemarker.TemplateFactory;
import com.valmetro.client.identity.utils.freemarker.TemplateProcessor;
import com.valmetro.client.identity.utils.mail.MailTemplate;
import com.valmetro.client.identity.utils.mail.MailTemplateFactory;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FreemarkerMailTemplateFactory implements MailTemplateFactory {

    private static final Log log = LogFactory.getLog(FreemarkerMailTemplateFactory.class);

    private TemplateProcessor templateProcessor;
    private Unmarshaller unmarshaller;

    /**
     * A new Unmarshaller per call means concurrent getInstance calls share no parser state.
     */
    private UnmarshallerDelegate<MailTemplate> unmarshallerDelegate = new UnmarshallerDelegate<MailTemplate>() {
        public JAXBElement<MailTemplate> unmarshal(String doc) throws JAXBException {
            Unmarshaller u = context.createUnmarshaller();
            return u.unmarshal(toXmlReader(doc), MailTemplate.class);
        }
    };

    /**
     * Built once when the class loads; a failure becomes a RuntimeException, which surfaces as an
     * ExceptionInInitializerError.
     */
    private static final JAXBContext context;
    static {
        try {
            context = JAXBContext.newInstance(MailTemplate.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Reader that does not resolve external entities
    private static XMLStreamReader toXmlReader(String doc) throws JAXBException {
        try {
            // A new factory per call carries the entity setting to every parse.
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            return factory.createXMLStreamReader(new StringReader(doc));
        } catch (XMLStreamException e) {
            throw new JAXBException(e);
        }
    }

    public void setTemplateFolder(String templatePath) throws Exception {
        log.info(String.format("Setting up Template Processor for processing Mail Templates from configuration folder: [%s]...", templatePath));
        // Templates are looked up in this single folder only.
        TemplateFactory factory = new FileTemplateFactory(new String[]{templatePath});
        templateProcessor = new TemplateProcessor(factory);
    }

    /**
     * From here on, every call shares this one Unmarshaller. It is not thread-safe, so concurrent
     * getInstance calls take turns with it.
     */
    public void setUnmarshaller(Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
        unmarshallerDelegate = new UnmarshallerDelegate<MailTemplate>() {
            public JAXBElement<MailTemplate> unmarshal(String doc) throws JAXBException {
                // Locking the passed-in Unmarshaller makes concurrent parses wait for each other.
                synchronized (unmarshaller) {
                    return FreemarkerMailTemplateFactory.this.unmarshaller.unmarshal(toXmlReader(doc), MailTemplate.class);
                }
            }
        };
    }

    /**
     * Rendered output goes into memory, and only the complete string is parsed.
     */
    public MailTemplate getInstance(Map<String, Object> model, String templateName, Locale locale) throws Exception {
        StringWriter out = new StringWriter();
        templateProcessor.process(templateName, model, out, locale);
        return toMailTemplate(out.toString());
    }

    private MailTemplate toMailTemplate(String template) throws Exception {
        JAXBElement<MailTemplate> element = unmarshallerDelegate.unmarshal(template);
        // getValue unwraps the JAXBElement into the bound MailTemplate.
        MailTemplate mail = element.getValue();
        if (log.isDebugEnabled()) log.debug(String.format("Mail content: %n %s", mail));
        return mail;
    }


    /**
     * Lets the parsing strategy change without touching toMailTemplate.
     */
    interface UnmarshallerDelegate<T> {

        public JAXBElement<T> unmarshal(String doc) throws JAXBException;
    }
}
