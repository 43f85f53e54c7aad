/*
 * Declares what a directory back end offers: finding entries in a namespace by attribute value or
 * filter expression, checking a password against a profile, DN or user id, and writing changes to
 * an entry. Most operations report their outcome as an LdapAuthenticationResult rather than by
 * throwing.
 */
package com.valmetro.client.identity.ldap;

import com.valmetro.client.identity.ldap.unboundid.LdapClientProfile;

import java.util.List;

public interface LdapAdapter {

	LdapAuthenticationResult search(String attributeValue, String namespace, String... searchAttributes);

	LdapAuthenticationResult search(String attributeValue, String namespace, boolean pendingStatusAllowed, String... searchAttributes);

	/**
	 * Returns a single profile, while the overload below returns a list and also takes an int
	 * limit.
	 */
	LdapClientProfile search(String namespace, String filterExpression);

	List<LdapClientProfile> search(String namespace, String filterExpression, int limit);

	LdapAuthenticationResult authenticate(String applicationId, LdapClientProfile profile, String password);

	LdapAuthenticationResult authenticate(String applicationId, String entryDN, String password);

	/**
	 * Takes a user id instead of a DN, plus the same namespace and attribute arguments the search
	 * overloads accept.
	 */
	LdapAuthenticationResult authenticate(String applicationId, String userid, String password, String namespace, String... searchAttributes);

	LdapAuthenticationResult update(String entryDN, LdapClientProfile modificationSet);

	LdapAuthenticationResult updateLastSuccessfulLogin(String applicationId, String entryDN);

	LdapAuthenticationResult getEntry(String entryDN);

	/**
	 * Unlike update(entryDN, modificationSet), this form returns nothing, so its outcome can't be inspected.
	 */
	void update(String entryDN, LdapAttribute... attributes);

}
