/*
 * Tests the pool wrapper against a fresh in-memory directory for each test. The first test lists a
 * closed port before the live one and checks that the wrapper still reaches the live server with
 * its textual connection and pool options applied. The second checks that mismatched host and port
 * arrays, a bind DN without a password, and a factory given an admin pool without credentials are
 * each refused.
 */
package com.valmetro.client.identity.ldap.unboundid;

import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.ADMIN_DN;
import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.ADMIN_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapConnectionPoolWrapperTest {

    private LdapTestDirectory directory;

    @Before
    public void start() throws Exception {
        directory = new LdapTestDirectory();
    }

    @After
    public void stop() {
        directory.close();
    }

    @Test
    public void failOverHostsReachTheLiveServerWithTheOptionsApplied() throws Exception {
        int deadPort;
        // Port 0 makes the OS pick a free port; closing the socket at the end of the block leaves
        // a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        // Hosts and ports are parallel arrays: index 0 pairs with the dead port, index 1 with the
        // live listener.
        LdapConnectionPoolWrapper wrapper = new LdapConnectionPoolWrapper(new String[]{"127.0.0.1", "127.0.0.1"},
                new int[]{deadPort, directory.server.getListenPort()}, ADMIN_DN, ADMIN_PASSWORD);
        // The in-memory listener is plain LDAP, so SSL has to be off.
        wrapper.setUseSSL(false);
        wrapper.setMinConnections(1);
        // Options are given as name=value pairs separated by a comma here and by a space on the
        // next line.
        wrapper.setConnectionOptions("setResponseTimeoutMillis=4321, setUseSynchronousMode=false");
        // The unknown option name is included on purpose: the test expects the wrapper to work and
        // the known option to take effect anyway.
        wrapper.setPoolOptions("setMaxWaitTimeMillis=1234 setNoSuchOption=1");
        try {
            // The entry comes from clients.ldif, so a non-null result shows a connection reached
            // the live server.
            assertNotNull(wrapper.getPool().getEntry("valmetroUUID=1,ou=ccdclients,ou=regularclients,o=valmetro"));
            assertEquals(1234, wrapper.getPool().getMaxWaitTimeMillis());
            assertTrue(wrapper.toString(), wrapper.toString().contains("responseTimeoutMillis=4321"));
            assertTrue(wrapper.toString(), wrapper.toString().contains("useSynchronousMode=false"));
            // Checked on the directory's admin pool, which sets no pool options, so the expected
            // value is the default.
            assertEquals("default pool options keep connections for 30 minutes", 1800000L, directory.adminPool.getPool().getMaxConnectionAgeMillis());
        } finally {
            // Closed even when an assertion fails, so its connections do not outlive the server
            // shut down in @After.
            wrapper.close();
        }
    }

    @Test
    public void invalidConfigurationsAreRefused() {
        try {
            new LdapConnectionPoolWrapper(new String[]{"a", "b"}, new int[]{389});
            fail("hosts and ports differ");
        } catch (RuntimeException expected) {
        }
        try {
            new LdapConnectionPoolWrapper("127.0.0.1", 389, ADMIN_DN, null);
            fail("half credentials");
        } catch (RuntimeException expected) {
        }
        try {
            // Expects IllegalStateException specifically, narrower than the RuntimeException
            // caught in the two cases above.
            new LdapConnectionFactory(directory.pool(null, null), directory.bindPool);
            fail("admin pool without credentials");
        } catch (IllegalStateException expected) {
        }
    }
}
