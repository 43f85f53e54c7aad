/*
 * Unchecked exception for adapter failures; because it extends RuntimeException, callers need not
 * declare or catch it.
 */
package com.valmetro.client.identity.ldap;

public class LdapAdapterException extends RuntimeException {

	private static final long serialVersionUID = -7280520091619129635L;
	public LdapAdapterException() {super();}
	public LdapAdapterException(String message) {super(message);}
	public LdapAdapterException(Throwable cause) {super(cause);}
	public LdapAdapterException(String message, Throwable cause) {super(message, cause);}
	/**
	 * Passes on RuntimeException's switches for turning off suppressed exceptions and stack trace
	 * capture.
	 */
	public LdapAdapterException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
