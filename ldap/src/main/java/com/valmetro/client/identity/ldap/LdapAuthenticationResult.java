/*
 * Immutable outcome of an adapter call, holding a status and, where present, a profile and an
 * exception. Every constructor ends in the four-argument one, which reads the profile's user
 * attributes once, so results built without a profile carry no attributes either.
 */
package com.valmetro.client.identity.ldap;

import com.valmetro.client.identity.ldap.unboundid.LdapClientProfile;

import java.io.Serializable;

public class LdapAuthenticationResult implements Serializable {

	private static final long serialVersionUID = 1L;
	private final LdapClientProfile profile;
	private final UserAttributes userAttributes;
	private final LdapAuthenticationStatus status;
	private final Exception exception;

	public LdapClientProfile getProfile() {
		return profile;
	}

	public UserAttributes getUserAttributes() {
		return userAttributes;
	}

	public LdapAuthenticationStatus getStatus() {
		return status;
	}

	public Exception getException() {
		return exception;
	}

	public LdapAuthenticationResult(LdapAuthenticationStatus status) {
		this(status, null);		// error Strings in Enum
	}

	public LdapAuthenticationResult(LdapAuthenticationStatus status, Exception exception) {
		this(null, status, exception);
	}

	public LdapAuthenticationResult(LdapClientProfile profile, LdapAuthenticationStatus status) {
		this(profile, status, null);
	}

	/**
	 * A null profile leaves userAttributes null, which toString treats as the error case.
	 */
	public LdapAuthenticationResult(LdapClientProfile profile, LdapAuthenticationStatus status, Exception exception) {
		this.profile = profile;
		this.userAttributes = profile == null ? null : profile.getUserAttributes();
		this.status = status;
		this.exception = exception;
	}


	public String toString() {
		StringBuilder sb = new StringBuilder("Status=").append(status);
		// Without attributes it adds the status's error code and any exception, e.g. NOTFOUND
		// prints "Status=NOTFOUND (auth.failed) "; with attributes it adds only the UUID.
		if (userAttributes == null) {
			// no client profile
			sb.append(String.format(" (%s) ", status.toErrorCode()));
			if (exception != null) {
				sb.append(" Error: ").append(exception.toString());
			}
		} else {
			sb.append(", UUID=").append(getUserAttributes().getUuid());
		}
		return sb.toString();
	}
}
