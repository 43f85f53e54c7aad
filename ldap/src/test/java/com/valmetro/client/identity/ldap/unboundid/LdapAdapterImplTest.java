/*
 * Runs the main search, authenticate, update and getEntry paths of LdapAdapterImpl against a fresh
 * LdapTestDirectory, which setup creates and teardown closes. The single test runs them in
 * sequence on the same directory, so later assertions depend on the writes made by earlier calls,
 * such as the failure count built up before the lockout.
 */
package com.valmetro.client.identity.ldap.unboundid;

import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.FAILED;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.LOCKED;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.LOCKEDOUT;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.NOTFOUND;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.SUCCESS;
import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.NAMESPACE;
import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.dn;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The older adapter, over connections that SafeExecutor hands back to the pools. */
public class LdapAdapterImplTest {

    private LdapTestDirectory directory;
    private LdapAdapterImpl adapter;

    @Before
    public void start() throws Exception {
        directory = new LdapTestDirectory();
        adapter = new LdapAdapterImpl(directory.factory);
    }

    @After
    public void stop() {
        directory.close();
    }

    @Test
    public void searchAuthenticateUpdateAndGetEntry() throws Exception {
        assertEquals(SUCCESS, adapter.search("active", NAMESPACE, "uid", "mail").getStatus());
        // Null and empty attribute arrays must both still find the user.
        assertEquals(SUCCESS, adapter.search("active", NAMESPACE, (String[]) null).getStatus());
        assertEquals("an empty attribute array searches by uid and mail", SUCCESS, adapter.search("active", NAMESPACE, new String[0]).getStatus());
        assertEquals(LOCKED, adapter.search("locked", NAMESPACE, "uid").getStatus());

        assertEquals(SUCCESS, adapter.authenticate("app1", "active", "Secret1", NAMESPACE, "uid").getStatus());
        // A successful login resets the stored failure count to 0.
        assertEquals("0", directory.entry(1).getAttributeValue("valmetroPasswordCount"));
        assertEquals(FAILED, adapter.authenticate("app1", "active", "wrong", NAMESPACE, "uid").getStatus());
        assertEquals(FAILED, adapter.authenticate("app1", dn(1), "wrong").getStatus());
        assertEquals(NOTFOUND, adapter.authenticate("app1", dn(99), "Secret1").getStatus());
        assertEquals("account state is checked before the bind", LOCKED, adapter.authenticate("app1", dn(6), "Secret6").getStatus());
        // Coming after the two failed attempts above, this wrong password is expected to return
        // LOCKEDOUT.
        assertEquals(LOCKEDOUT, adapter.authenticate("app1", adapter.getEntry(dn(1)).getProfile(), "wrong").getStatus());

        LdapClientProfile changes = new LdapClientProfile();
        changes.setTelephoneNumber("555-0100");
        // Updating with a profile writes the phone number set on it to telephoneNumber.
        assertEquals(SUCCESS, adapter.update(dn(2), changes).getStatus());
        assertEquals("555-0100", directory.entry(2).getAttributeValue("telephoneNumber"));

        // The application id is recorded in telusstatusappid.
        assertEquals(SUCCESS, adapter.updateLastSuccessfulLogin("app2", dn(2)).getStatus());
        assertEquals("app2", directory.entry(2).getAttributeValue("telusstatusappid"));
        // getEntry returns the stored profile, here the recount user, and NOTFOUND when no entry
        // exists.
        assertEquals("recount", adapter.getEntry(dn(2)).getProfile().getUsername());
        assertEquals(NOTFOUND, adapter.getEntry(dn(99)).getStatus());
    }
}
