/*
 * Tests LdapAdapterPoolImpl against a fresh LdapTestDirectory for each test. It covers user search
 * with its account-state rules, filter search with size limits, authentication by user id, by DN
 * string and by loaded profile, the failure counter and lockout, and both forms of update.
 * Assertions read entries back from the directory to check what each call wrote. The login helper
 * authenticates under the application id app1 in the test namespace.
 */
package com.valmetro.client.identity.ldap.unboundid;

import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.FAILED;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.INACTIVE;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.LOCKED;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.LOCKEDOUT;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.NOTFOUND;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.PASSWORDEXPIRED;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.SUCCESS;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.SYSTEMERROR;
import static com.valmetro.client.identity.ldap.LdapAuthenticationStatus.TEMPPASSWORDEXPIRED;
import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.NAMESPACE;
import static com.valmetro.client.identity.ldap.unboundid.LdapTestDirectory.dn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.unboundid.ldap.sdk.Entry;
import com.valmetro.client.identity.ldap.LdapAdapterException;
import com.valmetro.client.identity.ldap.LdapAttribute;
import com.valmetro.client.identity.ldap.LdapAuthenticationResult;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LdapAdapterPoolImplTest {

    private LdapTestDirectory directory;
    private LdapAdapterPoolImpl adapter;

    @Before
    public void start() throws Exception {
        directory = new LdapTestDirectory();
        adapter = new LdapAdapterPoolImpl(directory.factory);
    }

    @After
    public void stop() {
        directory.close();
    }

    private LdapAuthenticationResult login(String userid, String password) {
        return adapter.authenticate("app1", userid, password, NAMESPACE);
    }

    @Test
    public void searchUserByIdAppliesTheStatusRules() {
        // Insertion order keeps the failures in table order; the mail-address key shows that a
        // user can also be found by mail.
        Map<String, LdapAuthenticationStatus> expected = new LinkedHashMap<>();
        expected.put("active", SUCCESS);
        expected.put("active@example.com", SUCCESS);
        expected.put("nobody", NOTFOUND);
        // Pending, pending-expired and deleted users are hidden as NOTFOUND, while a lock whose
        // expiry has passed gives SUCCESS.
        expected.put("pending", NOTFOUND);
        expected.put("pendingexpired", NOTFOUND);
        expected.put("deleted", NOTFOUND);
        expected.put("locked", LOCKED);
        expected.put("lockexpired", SUCCESS);
        expected.put("dormant", INACTIVE);
        expected.put("tempexpired", TEMPPASSWORDEXPIRED);
        expected.put("temp", SUCCESS);
        expected.put("pwdexpired", PASSWORDEXPIRED);
        for (Map.Entry<String, LdapAuthenticationStatus> e : expected.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), adapter.search(e.getKey(), NAMESPACE, new String[0]).getStatus());
        }
        assertEquals("Ann", adapter.search("active", NAMESPACE, "uid").getUserAttributes().getFirstName());
        // The boolean form lets pending and pending-expired users be found, but deleted users stay
        // hidden.
        assertEquals(SUCCESS, adapter.search("pending", NAMESPACE, true).getStatus());
        assertEquals(SUCCESS, adapter.search("pendingexpired", NAMESPACE, true).getStatus());
        assertEquals(NOTFOUND, adapter.search("deleted", NAMESPACE, true).getStatus());
        // An empty user id gives FAILED, while an empty namespace gives SYSTEMERROR.
        assertEquals(FAILED, adapter.search("", NAMESPACE, "uid").getStatus());
        assertEquals(SYSTEMERROR, adapter.search("active", "", "uid").getStatus());
    }

    @Test
    public void searchByFilterHonoursTheLimit() {
        String filter = "(telusprofilestatus=active)";
        // Six entries match the filter; limits of 0 and 500 both return all six, and -1 returns a
        // single entry.
        assertEquals(6, adapter.search(NAMESPACE, filter, 10).size());
        assertEquals(6, adapter.search(NAMESPACE, filter, 0).size());
        assertEquals(6, adapter.search(NAMESPACE, filter, 500).size());
        assertEquals("size limit overrun returns what came back", 2, adapter.search(NAMESPACE, filter, 2).size());
        assertEquals(1, adapter.search(NAMESPACE, filter, -1).size());
        // The two-argument form returns one profile. Both forms return null when nothing matches,
        // but a malformed filter throws LdapAdapterException.
        assertEquals("active", adapter.search(NAMESPACE, "(uid=active)").getUsername());
        assertNull(adapter.search(NAMESPACE, "(uid=nobody)", 10));
        assertNull(adapter.search(NAMESPACE, "(uid=nobody)"));
        try {
            adapter.search(NAMESPACE, "(uid=", 10);
            fail("bad filter");
        } catch (LdapAdapterException expected) {
        }
    }

    @Test
    public void successfulLoginWritesLoginDatesAndZeroesTheCounter() throws Exception {
        // Taken a second early because the stored date has whole-second precision, so a login in
        // the current second can parse to slightly before now.
        long before = System.currentTimeMillis() - 1000;
        LdapAuthenticationResult result = login("active", "Secret1");

        assertEquals(SUCCESS, result.getStatus());
        assertEquals("ccd", result.getUserAttributes().getAuthenticationDomain());
        Entry entry = directory.entry(1);
        assertEquals("0", entry.getAttributeValue("valmetroPasswordCount"));
        // The old last login moves to valmetroPreviousLoginDate, and valmetroLastLoginDate gets
        // the current time.
        assertEquals("20200101000000+0000", entry.getAttributeValue("valmetroPreviousLoginDate"));
        assertTrue(LdapClientProfile.parseDateString(entry.getAttributeValue("valmetroLastLoginDate")).getTime() >= before);
        assertEquals("app1", entry.getAttributeValue("telusstatusappid"));
    }

    @Test
    public void wrongPasswordsCountAndLockAtTheMaximum() throws Exception {
        assertEquals(FAILED, login("active", "wrong").getStatus());
        assertEquals(FAILED, login("active", "wrong").getStatus());
        // Each failure adds one to the count, and the third locks the account out.
        assertEquals("2", directory.entry(1).getAttributeValue("valmetroPasswordCount"));
        LdapAuthenticationResult lockedOut = login("active", "wrong");
        assertEquals(LOCKEDOUT, lockedOut.getStatus());

        Entry entry = directory.entry(1);
        // Lockout sets the state to inactive, zeroes the count and sets a lock expiry. The integer
        // division truncates, so an expiry just under 30 minutes ahead gives 29; the 28 to 30
        // window allows for that and for time spent in the test.
        assertEquals("inactive", entry.getAttributeValue("telusprofilestatus"));
        assertEquals("0", entry.getAttributeValue("valmetroPasswordCount"));
        long lockMinutes = (LdapClientProfile.parseDateString(entry.getAttributeValue("valmetroAccountLockExpiryDate")).getTime()
                - System.currentTimeMillis()) / 60000;
        assertTrue("lock for valmetroPwdLockoutDuration minutes: " + lockMinutes, lockMinutes >= 28 && lockMinutes <= 30);
        // While the lock lasts, even the right password is refused as LOCKED.
        assertEquals(LOCKED, login("active", "Secret1").getStatus());
    }

    @Test
    public void failureAfterTheResetDateStartsTheCountAgain() throws Exception {
        // For the recount user a failure gives a count of 1 and sets a new reset date in the
        // future.
        assertEquals(FAILED, login("recount", "wrong").getStatus());
        Entry entry = directory.entry(2);
        assertEquals("1", entry.getAttributeValue("valmetroPasswordCount"));
        assertTrue(LdapClientProfile.parseDateString(entry.getAttributeValue("telusresetcountexpirydate")).after(new Date()));
    }

    @Test
    public void missingPasswordOrApplicationId() throws Exception {
        // An empty password fails before any write, so the count stays at its stored 1.
        assertEquals(FAILED, login("active", "").getStatus());
        assertEquals("no write", "1", directory.entry(1).getAttributeValue("valmetroPasswordCount"));
        // A null or empty application id gives SYSTEMERROR for both the user-id form and the
        // profile form.
        assertEquals(SYSTEMERROR, adapter.authenticate(null, "active", "Secret1", NAMESPACE).getStatus());
        assertEquals(SYSTEMERROR, adapter.authenticate("", adapter.getEntry(dn(1)).getProfile(), "Secret1").getStatus());
    }

    @Test
    public void authenticateByDnAndWithALoadedProfile() throws Exception {
        assertEquals(SUCCESS, adapter.authenticate("app1", dn(1), "Secret1").getStatus());
        assertEquals(FAILED, adapter.authenticate("app1", dn(1), "wrong").getStatus());
        // An empty DN string gives SYSTEMERROR, not FAILED.
        assertEquals(SYSTEMERROR, adapter.authenticate("app1", "", "Secret1").getStatus());
        assertEquals(NOTFOUND, adapter.authenticate("app1", dn(99), "Secret1").getStatus());
        assertEquals("account state is checked before the bind", LOCKED, adapter.authenticate("app1", dn(6), "Secret6").getStatus());

        LdapClientProfile profile = adapter.getEntry(dn(1)).getProfile();
        LdapAuthenticationResult result = adapter.authenticate("app1", profile, "Secret1");
        assertEquals(SUCCESS, result.getStatus());
        // Authenticating with a loaded profile still writes to the directory and resets the count.
        assertEquals("0", directory.entry(1).getAttributeValue("valmetroPasswordCount"));
    }

    @Test
    public void updateWritesOnlyTheProfilesNonNullFields() throws Exception {
        LdapClientProfile changes = new LdapClientProfile();
        changes.setTelephoneNumber("555-0100");
        // Fields left null are not written, so mail keeps its value; a true convergence flag is
        // stored as 2 in istelusDeltaEnrolRequired, and a null profile gives SYSTEMERROR.
        changes.setIsConvergenceRequired(true);
        assertEquals(SUCCESS, adapter.update(dn(1), changes).getStatus());

        Entry entry = directory.entry(1);
        assertEquals("555-0100", entry.getAttributeValue("telephoneNumber"));
        assertEquals("convergence", "2", entry.getAttributeValue("istelusDeltaEnrolRequired"));
        assertEquals("active@example.com", entry.getAttributeValue("mail"));
        assertEquals(SYSTEMERROR, adapter.update(dn(1), (LdapClientProfile) null).getStatus());
    }

    @Test
    public void updateReplacesAttributeValues() throws Exception {
        // The attribute form replaces each named attribute's values. Unlike the profile form, it
        // reports a missing entry by throwing LdapAdapterException and not by returning a status.
        adapter.update(dn(1), new LdapAttribute("mail", "ann@example.com"), new LdapAttribute("givenname", "Anna"));
        assertEquals("ann@example.com", directory.entry(1).getAttributeValue("mail"));
        assertEquals("Anna", directory.entry(1).getAttributeValue("givenname"));
        try {
            adapter.update(dn(99), new LdapAttribute("mail", "x@example.com"));
            fail("missing entry");
        } catch (LdapAdapterException expected) {
        }
    }

    @Test
    public void updateLastSuccessfulLoginAndGetEntry() throws Exception {
        // Stores the application id and moves the last login date to valmetroPreviousLoginDate; a
        // null application id gives SYSTEMERROR.
        assertEquals(SUCCESS, adapter.updateLastSuccessfulLogin("app2", dn(1)).getStatus());
        assertEquals("app2", directory.entry(1).getAttributeValue("telusstatusappid"));
        assertEquals("20200101000000+0000", directory.entry(1).getAttributeValue("valmetroPreviousLoginDate"));
        assertEquals(SYSTEMERROR, adapter.updateLastSuccessfulLogin(null, dn(1)).getStatus());

        LdapAuthenticationResult entry = adapter.getEntry(dn(1));
        assertEquals(SUCCESS, entry.getStatus());
        assertEquals("active", entry.getProfile().getUsername());
        // The entry's roles read back as the single-element list customer.
        assertEquals(List.of("customer"), entry.getUserAttributes().getRoleList());
        assertEquals(NOTFOUND, adapter.getEntry(dn(99)).getStatus());
    }
}
