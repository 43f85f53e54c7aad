/*
 * Contract for building a MailTemplate from a model, a template name and a locale.
 */
package com.valmetro.client.identity.utils.mail;

import java.util.Locale;
import java.util.Map;

public interface MailTemplateFactory {

    public MailTemplate getInstance(Map<String, Object> model, String templateName, Locale locale) throws Exception;
}
