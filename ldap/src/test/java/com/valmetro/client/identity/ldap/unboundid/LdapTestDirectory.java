/*
 * Starts an in-memory LDAP server on the loopback address with a free port and loads it from
 * clients.ldif. Two pool wrappers are then opened against it, one bound as the admin and one
 * without credentials, and both are joined in an LdapConnectionFactory. Tests use the server, the
 * pools, the factory and the DN helper directly, and close releases the pools before stopping the
 * server.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;

/**
 * Test helper: an in-memory directory on 127.0.0.1 loaded from clients.ldif, joined to the
 * adapter as a caller joins it.
 */
class LdapTestDirectory implements AutoCloseable {

    static final String NAMESPACE = "ou=regularclients,o=valmetro";
    static final String ADMIN_DN = "cn=Directory Manager";
    static final String ADMIN_PASSWORD = "admin-secret";

    final InMemoryDirectoryServer server;
    final LdapConnectionPoolWrapper adminPool;
    final LdapConnectionPoolWrapper bindPool;
    final LdapConnectionFactory factory;

    LdapTestDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=valmetro");
        // A null schema turns off schema checking, so the LDIF entries need no schema definitions.
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        // Port 0 picks a free port; the real port is read back later through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        // Passing true clears existing entries before the import; clients.ldif must be on the test
        // classpath.
        server.importFromLDIF(true, new LDIFReader(LdapTestDirectory.class.getResourceAsStream("/clients.ldif")));
        // The pools are created only after this, because they need the port the listener actually
        // bound.
        server.startListening();
        adminPool = pool(ADMIN_DN, ADMIN_PASSWORD);
        bindPool = pool(null, null);
        factory = new LdapConnectionFactory(adminPool, bindPool);
    }

    /**
     * Keeps each pool small, between 1 and 3 connections; tests also call this directly to build
     * pools with other credentials.
     */
    LdapConnectionPoolWrapper pool(String bindDN, String password) {
        LdapConnectionPoolWrapper pool = new LdapConnectionPoolWrapper("127.0.0.1", server.getListenPort(), bindDN, password);
        pool.setUseSSL(false);
        pool.setMinConnections(1);
        pool.setMaxConnections(3);
        return pool;
    }

    /**
     * For example, dn(1) gives valmetroUUID=1,ou=ccdclients,ou=regularclients,o=valmetro.
     */
    static String dn(int uuid) {
        return "valmetroUUID=" + uuid + ",ou=ccdclients," + NAMESPACE;
    }

    /**
     * Reads straight from the server without going through either pool.
     */
    Entry entry(int uuid) throws Exception {
        return server.getEntry(dn(uuid));
    }

    @Override
    public void close() {
        adminPool.close();
        bindPool.close();
        server.shutDown(true);
    }
}
