/*
 * A deferred LDAP action that returns a value or throws LDAPException.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.unboundid.ldap.sdk.LDAPException;

public interface Operation<T> {
    T call() throws LDAPException;
}
