/*
 * Outcomes of an authentication attempt, each tied to a message code. Codes are shared: LOCKED
 * with LOCKEDOUT, both expiry states, and FAILED with NOTFOUND.
 */
package com.valmetro.client.identity.ldap;

public enum LdapAuthenticationStatus {
	SUCCESS("none"),
	FAILED("auth.failed"),
	LOCKED("user.was.locked"),
	LOCKEDOUT("user.was.locked"),
	INACTIVE("user.inactive"),
	PASSWORDEXPIRED("password.expired"),
	TEMPPASSWORDEXPIRED("password.expired"),
	NOTFOUND("auth.failed"),
	SYSTEMERROR("system.error");

	private final String errorCode;

	LdapAuthenticationStatus(String errorCode) {
		this.errorCode = errorCode;
	}

	public String toErrorCode() {
		return errorCode;
	}
}
