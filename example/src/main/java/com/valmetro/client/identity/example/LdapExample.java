/*
 * Starts an in-memory directory on a loopback port the system picks, loads its entries from the
 * example.ldif resource, and builds two connection pools to it: one bound as the directory manager
 * and one built without bind credentials. Both pools go into an LdapConnectionFactory, which the
 * adapter uses to authenticate the first argument once for each remaining argument under the fixed
 * namespace. Each attempt's status is printed, and on success the user's contract attributes are
 * printed as well. The pools and the server are closed in a finally block, so a failing attempt
 * still shuts them down.
 */
package com.valmetro.client.identity.example;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;
import com.valmetro.client.identity.ldap.LdapAuthenticationResult;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;
import com.valmetro.client.identity.ldap.unboundid.LdapAdapterPoolImpl;
import com.valmetro.client.identity.ldap.unboundid.LdapConnectionFactory;
import com.valmetro.client.identity.ldap.unboundid.LdapConnectionPoolWrapper;

import java.net.InetAddress;

/**
 * Authenticates a user against an in-memory directory through the LDAP adapter, as a caller does.
 * Arguments: a user id, then one or more passwords; with none, jdoe and its right password.
 */
public class LdapExample {

    private static final String NAMESPACE = "ou=regularclients,o=valmetro";
    private static final String ADMIN_DN = "cn=Directory Manager";
    private static final String ADMIN_PASSWORD = "admin-secret";

    public static void main(String[] args) throws Exception {
        // With no arguments the defaults apply; a single argument (a user id with no password)
        // reaches the usage check and exits with status 2.
        if (args.length == 0) {
            args = new String[]{"jdoe", "Secret123"};
        }
        if (args.length < 2) {
            System.err.println("usage: LdapExample <userid> <password>...");
            System.exit(2);
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=valmetro");
        // A null schema turns off schema checking, so the LDIF entries load without a matching
        // schema definition.
        config.setSchema(null);
        config.addAdditionalBindCredentials(ADMIN_DN, ADMIN_PASSWORD);
        // Port 0 lets the system choose a free port; getListenPort reads the chosen port back once
        // the server is listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The true argument clears any existing entries before the import.
        server.importFromLDIF(true, new LDIFReader(LdapExample.class.getResourceAsStream("/example.ldif")));
        server.startListening();

        String host = "127.0.0.1";
        int port = server.getListenPort();
        // Two pools to the same server: this one carries the admin credentials, and the next one
        // is built without any.
        LdapConnectionPoolWrapper adminPool = new LdapConnectionPoolWrapper(host, port, ADMIN_DN, ADMIN_PASSWORD);
        LdapConnectionPoolWrapper bindPool = new LdapConnectionPoolWrapper(host, port);
        for (LdapConnectionPoolWrapper pool : new LdapConnectionPoolWrapper[]{adminPool, bindPool}) {
            pool.setUseSSL(false);
            pool.setMinConnections(1);
            pool.setMaxConnections(2);
        }
        try {
            LdapAdapterPoolImpl adapter = new LdapAdapterPoolImpl(new LdapConnectionFactory(adminPool, bindPool));
            // The loop starts at 1 because args[0] is the user id, so "jdoe a b" makes two
            // attempts, one with "a" and one with "b".
            for (int i = 1; i < args.length; i++) {
                LdapAuthenticationResult result = adapter.authenticate("example", args[0], args[i], NAMESPACE);
                System.out.println(args[0] + " attempt " + i + ": " + result.getStatus());
                if (result.getStatus() == LdapAuthenticationStatus.SUCCESS) {
                    System.out.println("  " + result.getUserAttributes().getAdapterContractAttributes());
                }
            }
        } finally {
            // Runs even when an attempt throws, so the connections and the listener never outlive
            // main.
            adminPool.close();
            bindPool.close();
            server.shutDown(true);
        }
    }
}
