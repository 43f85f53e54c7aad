package com.valmetro.client.identity.ldap;

import com.valmetro.client.identity.ldap.unboundid.LdapClientProfile;

import java.util.List;

public interface LdapAdapter {

	LdapAuthenticationResult search(String domain, String id, String... requestedAttributeNames);

	LdapAuthenticationResult search(String domain, String id, boolean deep,	String... requestedAttributeNames);

	/**
	 * A call with only two strings resolves to this overload, never to the varargs search with no
	 * attribute names; that one needs an explicit empty array.
	 */
	LdapClientProfile search(String domain, String uuid);

	List<LdapClientProfile> search(String domain, String email, int maxSearchResults);

	LdapAuthenticationResult authenticate(String domain, LdapClientProfile profile, String password);

	LdapAuthenticationResult authenticate(String domain, String id, String password);

	LdapAuthenticationResult authenticate(String domain, String id, String password, String applicationId, String... requestedAttributeNames);

	LdapAuthenticationResult update(String dn, LdapClientProfile profile);

	LdapAuthenticationResult updateLastSuccessfulLogin(String domain, String uuid);

	LdapAuthenticationResult getEntry(String baseDn);

	/**
	 * Unlike update at line 24, this form returns nothing, so its outcome can't be inspected.
	 */
	void update(String dn, LdapAttribute... attribute);

}
