package com.valmetro.client.identity.utils.mail;

/**
 * Interface for sending email
 *
 * @see com.valmetro.client.identity.utils.mail.SyncMailer
 * @see com.valmetro.client.identity.utils.mail.AsyncMailer
 */
public interface Mailer {

    /**
     * Whether delivery finishes before this returns depends on the implementation.
     */
    public void send(MailTemplate mail) throws Exception;
}
