/*
 * Runs one Operation on a pooled connection and always returns the connection to its pool, as
 * defunct when an LDAPException's result code marks it unusable. The caller must not release the
 * connection again.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

/**
 * Used to execute an operation on the connection and release to the pool 
 * based on the result.
 */
public class SafeExecutor {

    private SafeExecutor() {
        
    }
    public static <T> T execute(LDAPConnection con, Operation<T> op) throws LDAPException {
        boolean isConnectionUsable = true;
        if (con == null)
            throw new IllegalArgumentException("LdapConnection con is null");
        try {
            return op.call();
        }
        catch(LDAPException e) {
            // Only an LDAPException can mark the connection unusable; on success or any other
            // exception it is released normally, and the exception is rethrown either way.
            isConnectionUsable = ResultCode.isConnectionUsable(e.getResultCode());
            throw e;
        }
        finally {
            if (con != null) {
                if (isConnectionUsable)
                    con.getConnectionPool().releaseConnection(con);
                else
                    con.getConnectionPool().releaseDefunctConnection(con);
            }
        }
    }
}
