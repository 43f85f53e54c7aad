package com.valmetro.client.identity.ldap;

/**
 * One attribute value that LdapAdapter.update(dn, LdapAttribute...) writes in place of the entry's
 * current values.
 */
public class LdapAttribute {

	private final String name;
	private final String value;

	public LdapAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
