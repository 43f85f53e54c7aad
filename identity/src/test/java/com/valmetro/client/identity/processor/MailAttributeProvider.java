/*
 * A test provider registered under both "mail" and "email", so the generated map lists it under
 * each name.
 */
package com.valmetro.client.identity.processor;

import com.valmetro.client.identity.annotation.AttributeName;
import com.valmetro.client.identity.pingfederate.AttributeProvider;

@AttributeName({"mail", "email"})
public class MailAttributeProvider implements AttributeProvider<String, String> {

    public String apply(String user) {
        return user + "@example.com";
    }
}
