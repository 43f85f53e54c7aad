/*
 * Unit tests of LdapClientProfile that need no directory. They cover the derived account-state
 * rules, the defaults of unset fields, email status, role names, the authentication domain taken
 * from the DN, date parsing and formatting, and the attribute map and result text built from a
 * profile. The profile helper sets the stored state and an inactive-lockout value of 90, which the
 * dormancy cases rely on.
 */
package com.valmetro.client.identity.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valmetro.client.identity.ldap.unboundid.LdapClientProfile;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LdapClientProfileTest {

    private static LdapClientProfile profile(String status) {
        LdapClientProfile profile = new LdapClientProfile();
        profile.setAccountstate(status);
        // 90 is the inactivity limit used by the dormancy checks below; a last login at the start
        // of 2020 is well past it.
        profile.setValmetroInactiveLockout(90);
        return profile;
    }

    @Test
    public void derivedStatus() {
        LdapClientProfile dormant = profile("active");
        // Dates are yyyyMMddHHmmss strings with an offset, in the LDAP generalized-time form.
        dormant.setLastLoginDate("20200101000000+0000");
        assertTrue(dormant.isDormant());
        // getAccountstate reports the derived state, so an active profile past the limit reads
        // back as dormant.
        assertEquals("dormant", dormant.getAccountstate());

        LdapClientProfile noReactivationDate = profile("active");
        noReactivationDate.setLastLoginDate("20200101000000+0000");
        // A missing reactivation date doesn't stop dormancy.
        noReactivationDate.setReactivationExpiryDate(null);
        assertTrue(noReactivationDate.isDormant());
        LdapClientProfile noInactiveLockout = profile("active");
        // With -1 and no last login date, the profile stays active.
        noInactiveLockout.setValmetroInactiveLockout(-1);
        assertTrue(noInactiveLockout.isActive());

        LdapClientProfile reactivated = profile("active");
        reactivated.setLastLoginDate("20200101000000+0000");
        // A reactivation expiry one minute ahead keeps the profile active despite the old login
        // date.
        reactivated.setReactivationExpiryDate(new Date(System.currentTimeMillis() + 60000));
        assertTrue(reactivated.isActive());

        LdapClientProfile locked = profile("locked");
        locked.setLockedExpiryDate("20990101000000+0000");
        assertTrue(locked.isLocked());
        assertEquals("locked", locked.getAccountstate());
        // A lock whose expiry has passed reads as active, even though the stored state is
        // inactive.
        LdapClientProfile lockExpired = profile("inactive");
        lockExpired.setLockedExpiryDate("20200101000000+0000");
        assertTrue(lockExpired.isActive());

        LdapClientProfile pendingExpired = profile("Pending");
        // A token expiry in the past turns a pending profile into pending-expired, and isPending
        // is then false.
        pendingExpired.setProfileTokenExpiryDate("20200101000000+0000");
        assertTrue(pendingExpired.isPendingExpired());
        assertTrue(pendingExpired.isProfilePendingExpired());
        assertFalse(pendingExpired.isPending());
        assertTrue(profile("pending").isPending());
        LdapClientProfile tokenValid = profile("pending");
        tokenValid.setProfileTokenExpiryDate("20990101000000+0000");
        assertFalse(tokenValid.isPendingExpired());
        LdapClientProfile noTokenExpiry = profile("pending");
        // With no token expiry the profile stays pending; the cast selects the Date overload of
        // the setter, not the String one used above.
        noTokenExpiry.setProfileTokenExpiryDate((Date) null);
        assertTrue(noTokenExpiry.isPending());
        // Any state outside the known ones reads back as unknown.
        assertEquals("unknown", profile("other").getAccountstate());
    }

    @Test
    public void unsetCountsAndHistoryAndConvergenceReadBack() {
        LdapClientProfile profile = new LdapClientProfile();
        // An unset attempt count reads as 0, not null, while the token fields read as null.
        assertEquals(Integer.valueOf(0), profile.getUnsuccessChallengeAttempts());
        assertNull(profile.getPasswordTokenDate());
        assertNull(profile.getPasswordToken());
        profile.setIsConvergenceRequired(true);
        assertTrue(profile.getIsConvergenceRequired());
        profile.setIsConvergenceRequired(false);
        assertFalse(profile.getIsConvergenceRequired());
    }

    @Test
    public void emailStatusRolesAndAuthenticationDomain() {
        LdapClientProfile profile = new LdapClientProfile();
        // With nothing set, the status is assumed_valid; the one-argument form maps 1 to valid and
        // an unknown code to unknown.
        assertEquals("assumed_valid", profile.getEmailStatus());
        assertEquals("valid", profile.getEmailStatus("1"));
        assertEquals("unknown", profile.getEmailStatus("x"));

        // A role given as a DN is reduced to its first value in lower case (cn=Admin gives admin),
        // and a value that isn't a DN is kept as it is.
        profile.setRoles(Arrays.asList("cn=Admin,ou=roles,o=valmetro", "broken"));
        assertEquals(Arrays.asList("admin", "broken"), profile.getRoles());

        assertNull(profile.getAuthenticationDomain());
        // This DN yields the domain ccd, and a domain that is set explicitly takes precedence over
        // the derived one.
        profile.setDn("valmetroUUID=1,ou=ccdclients,ou=regularclients,o=valmetro");
        assertEquals("ccd", profile.getAuthenticationDomain());
        profile.setAuthenticationDomain("set");
        assertEquals("set", profile.getAuthenticationDomain());
    }

    @Test
    public void datesAreReadWithAndWithoutOffset() {
        // 20200101020000+0200 and 20200101000000 are the same instant, so a string without an
        // offset is read as UTC. Formatting and parsing again gives the same date, a four-digit
        // string gives null, and formatting null gives an empty string.
        Date withOffset = LdapClientProfile.parseDateString("20200101020000+0200");
        assertEquals(withOffset, LdapClientProfile.parseDateString("20200101000000"));
        assertEquals(withOffset, LdapClientProfile.parseDateString(LdapClientProfile.parseDate(withOffset)));
        assertNull(LdapClientProfile.parseDateString("2020"));
        assertEquals("", LdapClientProfile.parseDate(null));
    }

    @Test
    public void userAttributesContractAndResult() {
        LdapClientProfile profile = profile("active");
        profile.setUuid("u1");
        profile.setFirstName("Ann");
        profile.setLanguage("fr");
        profile.setEmailStatus("1");
        profile.setDn("valmetroUUID=u1,ou=ccdclients,ou=regularclients,o=valmetro");
        UserAttributes attributes = profile.getUserAttributes();

        assertTrue(attributes.isEmailValidated());
        List<String> contract = List.copyOf(UserAttributes.getAdapterContract());
        // The contract names the attributes passed on, including notificationLanguage and
        // identityRoleList but not applicationId; the message prints the whole contract on
        // failure.
        assertTrue(contract.toString(), contract.containsAll(List.of("uuid", "notificationLanguage", "lcdPhoneNumber", "identityRoleList")));
        assertFalse(contract.contains("applicationId"));
        // The language is stored under notificationLanguage and the domain derived from the DN is
        // included; an unset phone number is left out entirely instead of being mapped to null.
        Map<String, Object> values = attributes.getAdapterContractAttributes();
        assertEquals("fr", values.get("notificationLanguage"));
        assertEquals("ccd", values.get("authenticationDomain"));
        assertFalse(values.containsKey("lcdPhoneNumber"));

        // The text is Status= and the status, then the UUID when a profile is present; without a
        // profile it shows a reason in parentheses and ends with a space.
        assertEquals("Status=SUCCESS, UUID=u1", new LdapAuthenticationResult(profile, LdapAuthenticationStatus.SUCCESS).toString());
        assertEquals("Status=NOTFOUND (auth.failed) ", new LdapAuthenticationResult(LdapAuthenticationStatus.NOTFOUND).toString());
    }
}
