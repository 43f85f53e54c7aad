package com.valmetro.client.identity.ldap.unboundid;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPInterface;

/**
 * Gives access to the administrator and bind connection pools.
 * 
 * A client that obtains a connection explicitly is responsible for returning it
 * to the pool by issuing a call to releaseConnection(conn), otherwise the client
 * can exhaust all available connections and block others from accessing them.
 *
 */
public class LdapConnectionFactory{
	
	private final LdapConnectionPoolWrapper adminConnectionPool;
	private final LdapConnectionPoolWrapper bindConnectionPool;
	
	public LdapConnectionFactory(LdapConnectionPoolWrapper adminConnectionPool, LdapConnectionPoolWrapper bindConnectionPool) {
		
		/*
		 * This connection pool must be authenticated.
		 */
		if(adminConnectionPool.isAuthenticated() == false){
			throw new IllegalStateException("No credentials configured for Administrator connection pool. Check the configuration.");
		}
		this.adminConnectionPool = adminConnectionPool;
		this.bindConnectionPool = bindConnectionPool;
	}

	/**
	 * Resembles the functionality of the JDBC/JMS interface when one 
	 * needs to explicitly return a resource (connection) to the pool. 
	 */
	public LDAPConnection getAdminConnection() throws LDAPException{
		
		// The caller owns this connection and must hand it back through releaseConnection.
		return adminConnectionPool.getPool().getConnection();
	}
	
	/**
	 * Obtain a connection from the bind connection pool.
	 * 
	 * @throws LDAPException
	 */
	public LDAPConnection getBindConnection() throws LDAPException{
		
		return bindConnectionPool.getPool().getConnection();
	}	
	
	/**
	 * Release the connection.
	 */
	public void releaseConnection(LDAPConnection con) throws LDAPException{
		
		// The pool is taken from the connection itself, so only connections obtained from one of
		// these pools can be released here.
		con.getConnectionPool().releaseConnection(con);		
	}

	/**
	 * Enables the pool to be customized as far is necessary, e.g. can
	 * allow to set a custom timeout or adjust the result listeners.
	 * 
	 * @throws LDAPException
	 */
	public LDAPInterface getAdminInterface() throws LDAPException{
		
		// Operations on the pool itself check out and return a connection per call, so no release
		// is needed.
		return adminConnectionPool.getPool();
	}
	
	/**
	 * Enables the pool to be customized as far is necessary, e.g. can
	 * allow to set a custom timeout or adjust the result listeners.
	 * 
	 * @throws LDAPException
	 */	
	public LDAPInterface getBindInterface() throws LDAPException{
		
		return bindConnectionPool.getPool();
	}
}
