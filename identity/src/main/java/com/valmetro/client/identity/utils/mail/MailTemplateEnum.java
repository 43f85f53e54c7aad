package com.valmetro.client.identity.utils.mail;

/**
 * Names two kinds of mail template: SUCCESS and LOCKOUT.
 */
public enum MailTemplateEnum {

    SUCCESS,
    LOCKOUT

}
