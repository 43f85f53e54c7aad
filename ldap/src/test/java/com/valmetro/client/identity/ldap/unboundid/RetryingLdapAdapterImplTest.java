/*
 * Wraps LdapAdapterPoolImpl in a dynamic proxy that counts every interface call, then wraps that
 * in RetryingLdapAdapterImpl with 2 retries. This shows how many times the retrying layer calls
 * through. Once the server is down, authentication ends in SYSTEMERROR after 3 calls. A wrong
 * password (FAILED) and a successful search each take a single call.
 */
package com.valmetro.client.identity.ldap.unboundid;

import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.NAMESPACE;
import static org.junit.Assert.assertEquals;

import com.valmetro.client.identity.ldap.LdapAdapter;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RetryingLdapAdapterImplTest {

    private LdapTestDirectory directory;
    /**
     * Read and updated by the proxy lambda; JUnit creates a new test instance per method, so each
     * test starts at zero.
     */
    private final AtomicInteger attempts = new AtomicInteger();
    private LdapAdapter retrying;

    @Before
    public void start() throws Exception {
        directory = new LdapTestDirectory();
        LdapAdapter adapter = new LdapAdapterPoolImpl(directory.factory);
        LdapAdapter counting = (LdapAdapter) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{LdapAdapter.class},
                (proxy, method, args) -> {
                    attempts.incrementAndGet();
                    try {
                        return method.invoke(adapter, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the reflection wrapper so the retrying layer sees the adapter's
                        // own exception.
                        throw e.getCause();
                    }
                });
        // With 2 retries the adapter is called at most 3 times per operation.
        retrying = new RetryingLdapAdapterImpl(counting, 2);
    }

    @After
    public void stop() {
        directory.close();
    }

    @Test
    public void connectionErrorsAreRetried() {
        // Stopping the server before the call makes every attempt fail to connect.
        directory.server.shutDown(true);
        assertEquals(LdapAuthenticationStatus.SYSTEMERROR, retrying.authenticate("app1", "active", "Secret1", NAMESPACE).getStatus());
        assertEquals("retries + 1", 3, attempts.get());
    }

    @Test
    public void otherOutcomesAreNotRetried() {
        assertEquals(LdapAuthenticationStatus.FAILED, retrying.authenticate("app1", "active", "wrong", NAMESPACE).getStatus());
        assertEquals(LdapAuthenticationStatus.SUCCESS, retrying.search("active", NAMESPACE, "uid").getStatus());
        // One call for the authenticate and one for the search, so neither outcome was retried.
        assertEquals(2, attempts.get());
    }
}
