/*
 * Authenticates users and maintains their directory entries through the UnboundID LDAP SDK,
 * mapping entries to LdapClientProfile objects with an LDAPPersister. An entry is found in one of
 * two ways: an OR equality search over user-id attributes under a namespace base DN (findUser then
 * searchForUser), or a direct read by DN (getEntryInternal). Before any bind,
 * translateSearchStatus turns the account state into a status. authenticate binds on the factory's
 * bind connection, then records the outcome on the admin connection: a success resets the failure
 * count and rolls the login dates, while a failure counts the attempt and may lock the account.
 * The supported search, authenticate, update and getEntry methods catch exceptions and return them
 * as SYSTEMERROR results instead of throwing.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.valmetro.client.identity.ldap.LdapAdapter;
import com.valmetro.client.identity.ldap.LdapAttribute;
import com.valmetro.client.identity.ldap.LdapAuthenticationResult;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.persist.LDAPPersistException;
import com.unboundid.ldap.sdk.persist.LDAPPersister;
import com.unboundid.ldap.sdk.persist.ObjectSearchListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Simple implementation of LdapAdapter based on UnboundID Connector
 *
 */
@Deprecated
public class LdapAdapterImpl implements LdapAdapter {

    private static final Log log = LogFactory.getLog(LdapAdapterImpl.class);

    /** UID for the persister. This value is used for updates record the person / system responsible for the change **/
    private static final String LAST_MODIFIED_BY = "pf_persister";

    /** Connection Factory **/
    private final LdapConnectionFactory factory;

    /** LDAP Persister **/
    private final LDAPPersister<LdapClientProfile> persister;

    /** LDAP Attributes used to search for the user **/
    private static final String[] defaultSearchAttributes = new String[] { "uid", "mail" };

    /**
     * Returns the factory whose bind and admin connections every operation in this class obtains.
     */
    public LdapConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Creates connector
     *
     * @param factory  Connection factory
     * @throws LDAPPersistException in case of failures
     */
    public LdapAdapterImpl(LdapConnectionFactory factory) throws LDAPPersistException {
        this.factory = factory;
        // One persister is built here and used by update and by both login-bookkeeping writers;
        // getInstance throws LDAPPersistException if the LdapClientProfile persistence mapping
        // cannot be built, which makes the constructor fail.
        this.persister = LDAPPersister.getInstance(LdapClientProfile.class);
    }

    /**
     * A null or empty userid gives FAILED without a directory call. A missing namespace is thrown
     * as IllegalArgumentException, caught below and returned as SYSTEMERROR. The namespace becomes
     * the base DN of the subtree search. The result carries the profile, which may be null,
     * together with its account-state status, so a user found in a locked state yields LOCKED
     * rather than SUCCESS.
     */
    @Override
    public LdapAuthenticationResult search(String userid, String namespace, String... searchAttributes) {
        try{
            if(userid == null || userid.isEmpty())
                return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);
            if(namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("[namespace] parameter is not assigned. Cannot proceed with authentication!");
            LdapClientProfile profile = findUser(userid, namespace, searchAttributes);
            return new LdapAuthenticationResult(profile, translateSearchStatus(profile, userid));
        }catch(Exception e){
            log.error(String.format(">>> Error while searching for user [%s] due to:", userid), e);
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * The pending-status, single-filter and limited-filter search overloads are not supported, and
     * calling any of them always throws UnsupportedOperationException.
     */
    @Override
    public LdapAuthenticationResult search(String attributeValue, String namespace, boolean pendingStatusAllowed, String... searchAttributes) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LdapClientProfile search(String namespace, String filterExpression) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<LdapClientProfile> search(String namespace, String filterExpression, int limit) {
        throw new UnsupportedOperationException();
    }

    /**
     * Validation runs in order: password, then application id, then profile. A missing password is
     * an ordinary FAILED, while the other two checks end as SYSTEMERROR through the catch. This
     * overload performs no account-state check; the user-id and DN overloads do that before
     * delegating here. The bind sets SUCCESS or FAILED, and the failure bookkeeping can then turn
     * FAILED into LOCKEDOUT.
     */
    @Override
    public LdapAuthenticationResult authenticate(final String applicationId, final LdapClientProfile profile, final String password) {
        LdapAuthenticationStatus status = LdapAuthenticationStatus.FAILED;
        BindResult bindResult = null;
        try{
            if(password == null || password.isEmpty()){
                log.warn(String.format("Password is not passed. Failing the authentication for usrer: [%s]...", profile.getUsername()));
                return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);
            }
            if(applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with authentication!");
            if(profile == null)
                throw new IllegalArgumentException("[profile] parameter is not assigned. Cannot proceed with authentication!");

            // Authenticating. Using the bind connection if meant to be used.
            try{
                // Binding changes the authenticated identity of the connection it runs on. Running
                // it on the bind connection leaves the admin connection, which the writes below
                // use, as it was.
                @SuppressWarnings("resource")
                final LDAPConnection bindCon = factory.getBindConnection();
                final String bindDN = profile.getDn();
                bindResult = SafeExecutor.execute(bindCon, new Operation<BindResult>(){

                    @Override
                    public BindResult call() throws LDAPException {
                        return bindCon.bind(bindDN, password);
                    }
                });
            }catch(LDAPException e){
                // LDAPException is thrown if password is invalid
                if(e.getResultCode() != null && (e.getResultCode() == ResultCode.INVALID_CREDENTIALS || e.getResultCode() == ResultCode.PARAM_ERROR))
                    bindResult = new BindResult(e);
                else
                    throw e;

            }
            if(log.isDebugEnabled())
                log.debug(String.format("Bind Result for [dn=%s]: %s", profile.getDn(), bindResult.getResultCode()));
            // INVALID_CREDENTIALS and PARAM_ERROR were wrapped into a BindResult by the inner
            // catch, so both reach this point and map to FAILED. Any other LDAPException went to
            // the outer catch as SYSTEMERROR. Only result code SUCCESS (0) gives SUCCESS.
            status = bindResult.getResultCode().intValue() == ResultCode.SUCCESS_INT_VALUE ? LdapAuthenticationStatus.SUCCESS : LdapAuthenticationStatus.FAILED;

            // Record the outcome: on success reset the num of failures and set the "last login" date, otherwise count the failure
            if(log.isDebugEnabled())
                log.debug(String.format("Updating LDAP entry for [dn=%s]...", profile.getDn()));
            // Stays false on the success path; only the failure writer can set it to true.
            boolean locked = false;
            @SuppressWarnings("resource")
            final LDAPConnection con = factory.getAdminConnection();
            // Each branch writes a different modification set to the entry. If that write fails,
            // the exception reaches the outer catch and the call returns SYSTEMERROR, whatever the
            // bind outcome was.
            if(status == LdapAuthenticationStatus.SUCCESS)
                SafeExecutor.execute(con, new Operation<LDAPResult>(){

                    @Override
                    public LDAPResult call() throws LDAPException {
                        return updateUserProfileOnLoginSuccess(applicationId, profile, con);
                    }
                });
            else
                locked = SafeExecutor.execute(con, new Operation<Boolean>(){

                    @Override
                    public Boolean call() throws LDAPException {
                        return updateUserProfileOnLoginFailure(applicationId, profile, con);
                    }
                });
            if(log.isDebugEnabled())
                log.debug(String.format("LDAP entry for [dn=%s] is updated.", profile.getDn()));

            // A lock set by this very attempt is reported as LOCKEDOUT. LOCKED is reserved for an
            // entry that translateSearchStatus already found locked before any bind. The logged
            // state is read from the profile after the failure writer called lockUntil on it.
            if(locked){
                log.debug(String.format("Entry with [dn=%s] is locked based on account rules. The status is [%s]", profile.getDn(), profile.getAccountstate()));
                status = LdapAuthenticationStatus.LOCKEDOUT;
            }
            return new LdapAuthenticationResult(profile, status);
        }catch(Exception e){
            // The profile is null here only if the caller passed null, so the guard picks a log
            // message that does not need a DN.
            if(profile != null)
                log.error(String.format(">>> Error while authenticating a user [%s] due to:", profile.getDn()), e);
            else
                log.error(">>> ERROR while authenticating a user due to:", e);
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * A missing user id or password is FAILED; a missing application id or namespace is
     * SYSTEMERROR. The user is found by search and its account state is checked. Only an entry
     * whose state translates to SUCCESS is bound against, so pending, deleted, locked, inactive or
     * expired-password accounts never reach the bind or the failure counter.
     */
    @Override
    public LdapAuthenticationResult authenticate(final String applicationId, final String userid, final String password, final String namespace, final String... searchAttributes) {
        try{
            if(userid == null || userid.isEmpty() || password == null || password.isEmpty())
                return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);
            if(applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with authentication!");
            if(namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("[namespace] parameter is not assigned. Cannot proceed with authentication!");

            LdapClientProfile profile = findUser(userid, namespace, searchAttributes);
            // With no profile, translateSearchStatus gives NOTFOUND, and the result is built
            // without a profile.
            if(profile == null)
                return new LdapAuthenticationResult(translateSearchStatus(profile, userid));
            LdapAuthenticationStatus status = translateSearchStatus(profile, userid);
            if(status != LdapAuthenticationStatus.SUCCESS)
                return new LdapAuthenticationResult(profile, status);
            return authenticate(applicationId, profile, password);
        }catch(IllegalArgumentException e){
            // Argument errors are logged by message only, with no stack trace; the general catch
            // below keeps the stack trace.
            log.error(String.format(">>> ERROR while authenticating [%s] due to: %s <<<", userid, e));
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        } catch(Exception e){
            log.error(String.format(">>> Error while authenticating a user [%s] due to:", userid), e);
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * Follows the same flow as the user-id overload, except that the entry is read directly by DN
     * instead of searched. The password is not checked here; the profile overload rejects a
     * missing one after the state check has passed. The catch-all result includes the profile
     * whenever it was read before the exception.
     */
    @Override
    public LdapAuthenticationResult authenticate(String applicationId, String entryDN, String password) {
        LdapClientProfile profile = null;
        try{
            if(entryDN == null || entryDN.isEmpty())
                throw new IllegalArgumentException("[entryDN] parameter must not be null.");

            // As in the user-id overload, account state is checked before the bind.
            profile = getEntryInternal(entryDN);
            if(profile == null)
                return new LdapAuthenticationResult(translateSearchStatus(profile, entryDN));
            LdapAuthenticationStatus status = translateSearchStatus(profile, entryDN);
            if(status != LdapAuthenticationStatus.SUCCESS)
                return new LdapAuthenticationResult(profile, status);
            return authenticate(applicationId, profile, password);
        }catch (IllegalArgumentException e) {
            log.error(String.format(">>> ERROR while authenticating [%s] due to: %s <<<", entryDN, e));
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        } catch(Exception e){
            log.error(String.format(">>> Error while authenticating a user [%s] due to:", entryDN), e);
            return new LdapAuthenticationResult(profile, LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * persister.modify is called with deleteNullValues false, so fields left null in
     * modificationSet do not remove the matching attributes from the entry. A caller can therefore
     * pass a fresh profile with only the changed fields set. The target is the explicit entryDN
     * argument.
     */
    @Override
    public LdapAuthenticationResult update(final String entryDN, final LdapClientProfile modificationSet) {

        try {
            if(entryDN == null || entryDN.isEmpty())
                throw new IllegalArgumentException("[entryDN] parameter must not be null.");
            if(modificationSet == null)
                throw new IllegalArgumentException("Nothing to update: [modificationSet] parameter is null.");
            @SuppressWarnings("resource")
            final LDAPConnection adminCon = factory.getAdminConnection();
            SafeExecutor.execute(adminCon, new Operation<LDAPResult>(){

                @Override
                public LDAPResult call() throws LDAPException {
                    return persister.modify(modificationSet, adminCon, entryDN, false, new String[0]);
                }
            });
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SUCCESS);
        } catch (Exception e) {
            log.error(String.format(">>> Error while updating an entry with the DN [%s] due to:", entryDN), e);
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * Reads the entry by DN and runs the same success bookkeeping as a successful bind, with no
     * bind and no account-state check. Both the read and the write happen inside one operation on
     * the admin connection.
     */
    @Override
    public LdapAuthenticationResult updateLastSuccessfulLogin(final String applicationId, final String entryDN) {
        try {
            if(applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with the update.");
            if(entryDN == null || entryDN.isEmpty())
                throw new IllegalArgumentException("[entryDN] parameter must not be null.");
            @SuppressWarnings("resource")
            final LDAPConnection con = factory.getAdminConnection();
            SafeExecutor.execute(con, new Operation<LDAPResult>(){
                @Override
                public LDAPResult call() throws LDAPException {
                    return updateUserProfileOnLoginSuccess(applicationId, getEntryInternal(entryDN), con);
                }
            });
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SUCCESS);
        } catch (Exception e) {
            log.error(String.format(">>> Error while updating an entry with the DN [%s] by the application [%s] due to:", entryDN, applicationId), e);
            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * A null from the read becomes NOTFOUND. No account-state translation is applied, so a locked
     * or deleted entry still returns SUCCESS here.
     */
    @Override
    public LdapAuthenticationResult getEntry(String entryDN) {
        LdapClientProfile profile = null;
        try {
            if(entryDN == null || entryDN.isEmpty())
                throw new IllegalArgumentException("[entryDN] parameter must not be null.");
            profile = getEntryInternal(entryDN);
            return new LdapAuthenticationResult(profile, profile == null ? LdapAuthenticationStatus.NOTFOUND : LdapAuthenticationStatus.SUCCESS);
        } catch (Exception e) {
            log.error(String.format(">>> Error while searching for DN [%s] due to:", entryDN), e);
            return new LdapAuthenticationResult(profile, LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

    /**
     * For internal use only. The method does not return any status – the assumption that this is the only consumer of the entry DN
     *
     * @param entryDN internal dn of the entry
     * @throws LDAPException in case of any exceptions
     */
    private LdapClientProfile getEntryInternal(final String entryDN) throws LDAPException{
        @SuppressWarnings("resource")
        final LDAPConnection adminCon = factory.getAdminConnection();
        // Unlike the public methods, this one returns no status and lets LDAPException propagate;
        // each caller maps a null result or an exception to its own status.
        return SafeExecutor.execute(adminCon, new Operation<LdapClientProfile>(){

            @Override
            public LdapClientProfile call() throws LDAPException {
                // A DN with no entry gives null.
                final SearchResultEntry entry = adminCon.getEntry(entryDN);
                if(entry == null)
                    return null;
                // Decoding uses a separate getInstance lookup for the same LdapClientProfile
                // mapping, not the persister field.
                return LDAPPersister.getInstance(LdapClientProfile.class).decode(entry);
            }
        });
    }

    /**
     * Simple form of user search
     *
     * @param userid  User UID or MAIL
     * @param searchAttributes Attributes for the search
     * @return LdapClientProfile instance or null
     * @throws LDAPException in case of LDAP errors
     */
    private LdapClientProfile findUser(final String userid, final String startDN, final String... searchAttributes) throws LDAPException{
        @SuppressWarnings("resource")
        final LDAPConnection adminCon = factory.getAdminConnection();
        // startDN is the namespace that search and authenticate pass in; the search result, or
        // null, is returned unchanged.
        return SafeExecutor.execute(adminCon, new Operation<LdapClientProfile>(){

            @Override
            public LdapClientProfile call() throws LDAPException {
                // A null or empty array falls back to uid and mail.
                return searchForUser(adminCon, userid, startDN, searchAttributes != null && searchAttributes.length > 0?searchAttributes: defaultSearchAttributes);
            }
        });
    }

    /**
     * Search for the user by several attributes
     *
     * @param con  Connection to be used
     * @param userid  Key for the search criteria
     * @param startDN  DN of the branch where to perform search
     * @param searchAttrs  List of the attributes
     * @return LdapClientProfile instance or null
     * @throws LDAPException in case of LDAP errors
     */
    private LdapClientProfile searchForUser(LDAPConnection con, String userid, String startDN, String... searchAttrs) throws LDAPException{
        // One equality filter is built per attribute and OR-ed together. Example: with the default
        // attributes and userid jdoe, the filter is (|(uid=jdoe)(mail=jdoe)), so one value matches
        // either the uid or the mail address. The user id goes in as an assertion value and is not
        // parsed as filter text.
        LdapClientProfile profile = null;
        List<Filter> list = new ArrayList<Filter>();
        for(String attr: searchAttrs)
            list.add(Filter.createEqualityFilter(attr, userid));
        Filter orFilter = Filter.createORFilter(list);
        log.info(String.format("Searching for user id [%s] using filter: [%s]", userid, orFilter));
        // Asks for all user attributes with "*" and also names nsRoleDN explicitly, so it is
        // fetched along with them.
        SearchRequest searchRequest = new SearchRequest(startDN, SearchScope.SUB, orFilter, new String[]{"*", "nsRoleDN"});
        // Asks the server for at most one entry; only the first returned entry is decoded.
        searchRequest.setSizeLimit(1);
        SearchResult result = con.search(searchRequest);
        // A null result or zero entries leaves profile null, which callers turn into NOTFOUND.
        if(result != null && result.getEntryCount() > 0)
            profile = LDAPPersister.getInstance(LdapClientProfile.class).decode(result.getSearchEntries().get(0));
        return profile;
    }

    /**
     * Updates profile of the user on login failure.
     *
     * NOTE: profile number of failures, counter reset date and lockout expiry is updated on the profile itself.
     *
     * @param applicationId  UID of the application
     * @param profile  Interface to the client profile
     * @return True if the user is locked after this attempt based on policies
     * @throws LDAPException  in case of LDAP error during update
     */
    private boolean updateUserProfileOnLoginFailure(String applicationId, LdapClientProfile profile, LDAPConnection con) throws LDAPException{
        // Two objects are changed. The profile keeps the caller's in-memory view current, while
        // modificationSet holds only the fields to write: the application id, modifier id and
        // counter, plus the reset date when it rolls and whatever lockUntil sets when locking.
        profile.setTelusstatusappid(String.valueOf(applicationId));
        final Date now = new Date();
        boolean locked = false;
        LdapClientProfile modificationSet = new LdapClientProfile();
        final int failureInterval = profile.getValmetroPwdFailureInterval();
        final int lockoutDuration = profile.getPasswordLockoutDuration();
        final int maxPwdFailures = profile.getMaxPwdFailure();
        // Example with failureInterval 30, maxPwdFailures 3, a stored count of 1 and a reset date
        // still in the future: count becomes 2 and nothing is locked. The next failure inside that
        // window gives 3, which reaches the maximum, so the account is locked and 0 is stored.
        // When failureInterval is 0 or less, the window never rolls and count only increments.
        int count = profile.getUnsuccessLoginAttempts();
        final Date resetCounterTime = profile.getTelusresetcountexpirydate();

        // Check if the time to reset the counter has come
        if(failureInterval > 0 && (resetCounterTime == null || !now.before(resetCounterTime))){
            // A null or past reset date means the window has expired: this failure starts a new
            // count, and the reset date moves to the next value from the profile.
            count = 1;// Set the count back to 1 (current one)
            final Date nextExpiry = profile.getNextTelusresetcountexpirydate();
            profile.setTelusresetcountexpirydate(nextExpiry);
            modificationSet.setTelusresetcountexpirydate(nextExpiry);
        }else{
            count++;   // Another failure within the current interval
        }

        // The stored counter is written as 0 when locking, so counting after the lock starts from
        // zero.
        if(count >= maxPwdFailures){
            count = 0;    // Reset the count after the LOCK is set
            log.debug(String.format("User [%s] exceeded max number of failures [%d]. Locking...",
                   profile.getDn(), profile.getMaxPwdFailure()));
            Date nextLockExpiryDate = null;
            // A lockout duration of 0 or less leaves the expiry date null, and lockUntil is still
            // called with null on both objects.
            if(lockoutDuration > 0)
                nextLockExpiryDate = profile.getNextLockExpiryDate();    // Generate the next expiry date out of the current time
            else
                log.warn(String.format("User [%s]. valmetroPwdLockoutDuration=[%d].  According to rules, the valmetroAccountLockExpiryDate will not be set",
                        profile.getDn(), lockoutDuration));
            modificationSet.lockUntil(nextLockExpiryDate);
            profile.lockUntil(nextLockExpiryDate);
            locked = true;
        }
        modificationSet.setUnsuccessLoginAttempts(count);

        modificationSet.setValmetroLastModifyBy(LAST_MODIFIED_BY);
        modificationSet.setTelusstatusappid(profile.getTelusstatusappid());
        profile.setUnsuccessLoginAttempts(count);
        if(log.isDebugEnabled())
            log.debug(String.format("Updating password count to [%d] for [dn=%s]...", count, profile.getDn()));
        // Writes to the profile's DN on the passed connection. The LDAPResult of the modify is
        // dropped, and only the lock flag is returned to authenticate.
        this.persister.modify(modificationSet, con, profile.getDn(), false, new String[0]);
        return locked;
    }

    /**
     *
     * Updates profile on successful login
     *
     * @param applicationId  UID of the application
     * @param profile  Interface to the client profile
     * @throws LDAPException  in case of LDAP errors
     */
    private LDAPResult updateUserProfileOnLoginSuccess(String applicationId, LdapClientProfile profile, LDAPConnection con) throws LDAPException{
        // The order matters. The previous-login date must be copied from the old last-login date
        // before that date is overwritten with the current time. Example: a stored last login L
        // becomes the previous login, the last login becomes now, and the failure count becomes 0.
        // All of these, plus the modifier and application ids, go into the modification set.
        profile.setPreviousLoginDate(profile.getLastLoginDate());
        profile.setLastLoginDate(new Date());
        profile.setTelusstatusappid(String.valueOf(applicationId));
        profile.setUnsuccessLoginAttempts(0);
        LdapClientProfile modificationSet = new LdapClientProfile();
        modificationSet.setPreviousLoginDate(profile.getPreviousLoginDate());
        modificationSet.setUnsuccessLoginAttempts(0);
        modificationSet.setLastLoginDate(profile.getLastLoginDate());
        modificationSet.setValmetroLastModifyBy(LAST_MODIFIED_BY);
        modificationSet.setTelusstatusappid(profile.getTelusstatusappid());
        if(log.isDebugEnabled())
            log.debug(String.format("Updating last login date for [dn=%s] to [%s]. The previous login date was [%s]...", profile.getDn(),
                   profile.getLastLoginDate(), profile.getPreviousLoginDate()));
        // The LDAPResult goes back through the operation wrapper; authenticate ignores it, and
        // updateLastSuccessfulLogin reports SUCCESS without inspecting it.
        return this.persister.modify(modificationSet, con, profile.getDn(), false, new String[0]);
    }

    /**
     * Checks run in a fixed priority. A missing, pending or deleted entry gives NOTFOUND. Then
     * locked gives LOCKED, and not active gives INACTIVE. A temporary password gives
     * TEMPPASSWORDEXPIRED only once it has expired. Otherwise an ordinary password expiry gives
     * PASSWORDEXPIRED. An unexpired temporary password keeps SUCCESS and skips the ordinary expiry
     * check. userid is used only in log text.
     */
    private LdapAuthenticationStatus translateSearchStatus(LdapClientProfile profile, String userid){
        LdapAuthenticationStatus status = LdapAuthenticationStatus.SUCCESS;
        if(profile == null){
            status = LdapAuthenticationStatus.NOTFOUND;
            if(log.isDebugEnabled())
                log.debug(String.format("Entry for [%s] not found.", userid));
        }else if(profile.isPending() || profile.isDeleted()){
            status = LdapAuthenticationStatus.NOTFOUND;
            if(log.isDebugEnabled())
                log.debug(String.format("Entry for [%s] in [%s] status based on account rules. Cannot log in.", userid, profile.getAccountstate()));
        }else if(profile.isLocked()){
            status = LdapAuthenticationStatus.LOCKED;
            if(log.isDebugEnabled())
                log.debug(String.format("Entry with [dn=%s] is locked based on account rules. The status is [%s]",
                        profile.getDn(), profile.getAccountstate()));
        }else if(!profile.isActive() ){
            status = LdapAuthenticationStatus.INACTIVE;
            if(log.isDebugEnabled())
                log.debug(String.format("Entry with [dn=%s] is inactive based on account rules. The status is [%s]", profile.getDn(), profile.getAccountstate()));
        }else if(profile.isTemporaryPassword()){
            if(profile.isTemporaryPasswordExpired()){
                status = LdapAuthenticationStatus.TEMPPASSWORDEXPIRED;
                if(log.isDebugEnabled())
                    log.debug(String.format("Temporary Password for [dn=%s] has expired on [%s]", profile.getDn(), profile.getTemporaryPasswordExpiryDate()));
            }
        }
        else if(profile.isPasswordExpired()){
            status = LdapAuthenticationStatus.PASSWORDEXPIRED;
            if(log.isDebugEnabled())
                log.debug(String.format("Password for [dn=%s] has expired", profile.getDn()));
        }
        return status;
    }

    /**
     * List wrapper for search result
     *
     */
    static class SearchListener implements ObjectSearchListener<LdapClientProfile>{

        /**
         * Null until the first object arrives, so a listener that received nothing holds null, not
         * an empty list.
         */
        private List<LdapClientProfile> list;

        @Override
        public void objectReturned(LdapClientProfile profile) {
            if(list == null)
                list = new ArrayList<LdapClientProfile>();
            list.add(profile);
        }

        /**
         * Search references and entries that fail to decode are both dropped without logging, so
         * only successfully decoded profiles are collected.
         */
        @Override
        public void searchReferenceReturned(SearchResultReference reference) {
            // Doesn't do anything
        }

        @Override
        public void unparsableEntryReturned(SearchResultEntry entry, LDAPPersistException ex) {
            // Doesn't do anything
        }
    }

	/**
	 * This attribute-based update overload is not supported; calling it always throws
	 * UnsupportedOperationException.
	 */
	@Override
	public void update(String entryDN, LdapAttribute... attributes) {
		 throw new UnsupportedOperationException();	
	}

}
