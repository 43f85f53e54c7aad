/*
 * Implements LdapAdapter on top of the two UnboundID connection pools held by
 * LdapConnectionFactory. Directory lookups and writes go through the admin interface, and password
 * checks go through the bind interface. Entries are decoded into LdapClientProfile objects by an
 * LDAPPersister. Each authentication path first locates the profile, either with an OR filter over
 * user attributes or by a direct DN read. translateSearchStatus then gates on account state, a
 * bind checks the password, and the outcome is written back as a login success or as a failure
 * count with a possible lock. Every method returning an LdapAuthenticationResult turns exceptions
 * into a SYSTEMERROR result, while the filter-expression search and the attribute update throw
 * LdapAdapterException.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.valmetro.client.identity.ldap.LdapAdapter;
import com.valmetro.client.identity.ldap.LdapAdapterException;
import com.valmetro.client.identity.ldap.LdapAttribute;
import com.valmetro.client.identity.ldap.LdapAuthenticationResult;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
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
 * <pre>
 * API for accessing the LDAP directory service through the connection pools
 * provided by the {@link LdapConnectionFactory}.
 * 
 * The administrator pool is used for service calls (search, entry lookup and
 * modification); the bind pool is used for authentication of the end users.
 * </pre>
 * 
 */  
public class LdapAdapterPoolImpl implements LdapAdapter{

    private static final Log log = LogFactory.getLog(LdapAdapterPoolImpl.class);
    /**
     * Marker value written as the last modifier on every login-success and login-failure
     * write-back.
     */
    private static final String LAST_MODIFIED_BY = "pf_persister";

	private final LdapConnectionFactory factory;
    /**
     * Built once in the constructor and used for the modify calls and for decode();
     * getEntryInternal and findUser look up their own instance through getInstance instead.
     */
    private final LDAPPersister<LdapClientProfile> persister;
	
	public LdapConnectionFactory getFactory() {
		return factory;
	}

	/**
	 * If the persister cannot be created for LdapClientProfile, the checked LDAPPersistException
	 * is wrapped in the unchecked LdapAdapterException, so the adapter is never constructed in a
	 * half-ready state.
	 */
	public LdapAdapterPoolImpl(LdapConnectionFactory factory) {
		
		this.factory = factory;
		try{
			persister = LDAPPersister.getInstance(LdapClientProfile.class);
		}
		catch(LDAPPersistException e){
			throw new LdapAdapterException(e);
		}		
	}

    /**
     *
     * @param attributeValue value to use in the filter to search the directory server
     * @param namespace default starting search location.
     * @param searchAttributes search attributes to use to lookup the entry by.
     * @return never returns null
     */
	@Override
	public LdapAuthenticationResult search(String attributeValue, String namespace, String...searchAttributes) {
        // Pending statuses are not allowed here, so a pending or pending-expired account comes
        // back as NOTFOUND.
        return search(attributeValue, namespace, false, searchAttributes);
	}

    /**
     *
     * @param attributeValue value to use in the filter to search the directory server
     * @param namespace default starting search location.
     * @param pendingStatusAllowed if true calls (for the consuming apps where that might apply) for the users who are
     *                             in a cooling off period (pending, or pending expired) are returned. False for
     *                             normal processing, disregard the pending statuses.
     * @param searchAttributes search attributes to use to lookup the entry by.
     * @return never returns null
     */
    @Override
    public LdapAuthenticationResult search(String attributeValue, String namespace, boolean pendingStatusAllowed, String...searchAttributes) {

        try{
            // A missing value fails at once, without a directory call and without a profile in the
            // result.
            if(attributeValue == null || attributeValue.isEmpty())
                return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);

            // This exception is caught by the method's own catch below, so callers see SYSTEMERROR
            // rather than a thrown exception.
            if(namespace == null || namespace.isEmpty())
                throw new IllegalArgumentException("[namespace] parameter is not assigned. Cannot proceed with authentication!");

            // No match gives null, which translateSearchStatus maps to NOTFOUND, so the result
            // then carries a null profile.
            LdapClientProfile profile = findUser(attributeValue, namespace, searchAttributes);

            return new LdapAuthenticationResult(profile,
                    translateSearchStatus(profile, attributeValue, pendingStatusAllowed));

        }
        catch(Exception e){

            // Any failure, including directory errors and the namespace check above, ends as
            // SYSTEMERROR with the exception attached.
            log.error(String.format(">>> Error while searching for user [%s] due to:", attributeValue),  e);

            return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
        }
    }

	@Override
	public LdapClientProfile search(String namespace, String filterExpression) {
		
		// Asks for at most one entry. If several match, the size-limit branch of the overload
		// returns the entries received, so the first one is used; no match gives null.
		List<LdapClientProfile> list = search(namespace, filterExpression, 1);
		if(list == null || list.size() == 0)
			return null;
		else
			return list.get(0);		
	}

	@Override
	public List<LdapClientProfile> search(String namespace, String filterExpression, int limit) {
		
		Filter filter;
		// SUB covers the base entry and every entry below it.
		SearchScope scope = SearchScope.SUB;//default
		/*
		 * The limit is restricted so as not to retrieve a huge number of
		 * records using something like filter=(telusdomain=*):
		 * a negative limit becomes 1, zero or anything above 100 becomes 100.
		 */
		if(limit < 0)
			limit = 1;
		else if(limit == 0 || limit > 100)
			limit = 100;
		// Worked limits from the clamping above: -5 becomes 1, 0 becomes 100, 250 becomes 100, and
		// 42 stays 42.
		try{

			// A malformed filter string throws an LDAPException that is not an
			// LDAPSearchException, so it falls to the generic catch and is wrapped.
			filter = Filter.create(filterExpression);

			log.info(String.format("Searching for profile(s) via filter expression [%s] and the actual filter: [%s] and the limit set to [%s]",
					filterExpression, filter, limit));

			// Requests all user attributes with "*" and also names nsRoleDN explicitly.
			SearchRequest searchRequest = new SearchRequest(namespace,
					scope, 
					filter,  
					new String[]{"*", "nsRoleDN"});


			// The server stops after this many entries and reports SIZE_LIMIT_EXCEEDED, which is
			// handled in the catch below.
			searchRequest.setSizeLimit(limit);

			SearchResult result = factory.getAdminInterface().search(searchRequest);
			// No match returns null rather than an empty list, so callers must null-check, as the
			// single-result overload does.
			if(result == null || result.getEntryCount() == 0)
				return null;

			return decode(result.getSearchEntries());
 
		}
		catch(LDAPSearchException e){
			
			// A size-limit result is not treated as a failure. The exception carries the entries
			// sent before the server stopped, and these are decoded and returned; for example, a
			// limit of 100 with 150 matches yields the entries already received.
			if(e.getResultCode().intValue() == ResultCode.SIZE_LIMIT_EXCEEDED_INT_VALUE) {
				
				log.warn(String.format(">>> Search limit [%s] exceeded while searching for user using filter: [%s] due to:", limit, filterExpression), e);
				log.info("Returning the entries retrieved...");
				
				try{
					return decode(e.getSearchEntries());
				}
				catch(Exception e2){
					
					log.error(String.format(">>> Error while trying to return entries retrieved for user [%s] due to:", filterExpression), e);
					
					throw new LdapAdapterException(e2);
				}
			}
			else{
				
				// Any other search result code is wrapped and thrown to the caller.
				log.error(String.format(">>> Error while searching for user [%s] due to:", filterExpression), e);
				
				throw new LdapAdapterException(e);				
			}
		}
		catch(Exception e){
			
			// Reached for filter parse errors and decode failures on the normal path.
			log.error(String.format(">>> Error while searching for user [%s] due to:", filterExpression), e);
			
			throw new LdapAdapterException(e);
		}
	}

	@Override
	public LdapAuthenticationResult authenticate(String applicationId,
			LdapClientProfile profile, String password) {

		// Default outcome; it is replaced once a bind result is known.
		LdapAuthenticationStatus status = LdapAuthenticationStatus.FAILED;
		
		try{
			/*
			 * Checking the input parameters. Throw an exception only for developer
			 * and return a failure for the end user. 
			 */
			if(password == null || password.isEmpty()){

				log.warn(String.format("Password is not passed. Failing the authentication for usrer: [%s]...", profile.getUsername()));
				
				return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);
			}
			// These checks throw only for programming errors; the catch at the end of the method
			// turns them into SYSTEMERROR.
			if(applicationId == null || applicationId.isEmpty())
				throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with authentication!");
			
			if(profile == null)
				throw new IllegalArgumentException("[profile] parameter is not assigned. Cannot proceed with authentication!");
			
			BindResult bindResult = null;

            try {
                // LDAPInterface has no bind method, so the bind interface is cast to the pool
                // type; binding through the bind pool leaves the admin pool's authenticated
                // connections untouched.
                bindResult = ((LDAPConnectionPool) factory.getBindInterface()).bind(profile.getDn(), password);
             }
             catch(LDAPException e){
                // Get bind result for failed authentication
				if (e.getResultCode() != null && (e.getResultCode() == ResultCode.INVALID_CREDENTIALS || e.getResultCode() == ResultCode.PARAM_ERROR)) {
					bindResult = new BindResult(e);
				} else {
					throw e;
				}
             }
		
			// bindResult is non-null from here on, because it was set either by the bind or from
			// the caught exception.
			if(log.isDebugEnabled())
				log.debug(String.format("Bind Result for [dn=%s]: %s", profile.getDn(), bindResult.getResultCode()));
			
			/*
			 * Update the profile entry with info about last successful login or a failed attempt.
			 */
			status = (bindResult.getResultCode().intValue() == ResultCode.SUCCESS_INT_VALUE)? LdapAuthenticationStatus.SUCCESS : LdapAuthenticationStatus.FAILED;

			if(log.isDebugEnabled())
				log.debug(String.format("Updating LDAP entry for [dn=%s]...", profile.getDn()));

			// Only the failure path can set this flag.
			boolean locked = false;
            if(status == LdapAuthenticationStatus.SUCCESS) {
				// Writes the login dates and resets the failure counter to zero.
				updateUserProfileOnLoginSuccess(applicationId, profile);
			}
            else {
			    // Increments the failure counter and may lock the entry; returns true when this
			    // attempt caused the lock.
			    locked = updateUserProfileOnLoginFailure(applicationId, profile);
            }

			if(log.isDebugEnabled())
				log.debug(String.format("LDAP entry for [dn=%s] is updated.", profile.getDn()));
            
			// LOCKEDOUT marks a lock caused by this attempt, unlike LOCKED, which
			// translateSearchStatus reports for an entry that was already locked.
			if(locked){
				
				log.debug(String.format("Entry with [dn=%s] is locked based on account rules. The status is [%s]", profile.getDn(), profile.getAccountstate()));
		
				status = LdapAuthenticationStatus.LOCKEDOUT;
			}
			
			// The returned profile is the caller's object, already mutated by the update helpers
			// to match what was written to the directory.
			return new LdapAuthenticationResult(profile, status);
		}
		catch(Exception e){
			
			// profile can still be null here, because its null check throws inside the try.
			if(profile != null)
				log.error(String.format(">>> Error while authenticating a user [%s] due to:", profile.getDn()), e);
			else
				log.error(">>> ERROR while authenticating a user due to:", e);			
			
			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}			
	}
	
	@Override
	public LdapAuthenticationResult authenticate(String applicationId, String userid, String password, 
												String namespace, String...searchAttributes) {
		
		try{
			// Missing credentials fail before any directory lookup, so no failure is counted.
			if(userid == null || userid.isEmpty() || password == null || password.isEmpty())		
				return new LdapAuthenticationResult(LdapAuthenticationStatus.FAILED);

			if(applicationId == null || applicationId.isEmpty())
				throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with authentication!");
			
			if(namespace == null || namespace.isEmpty())
				throw new IllegalArgumentException("[namespace] parameter is not assigned. Cannot proceed with authentication!");
			
			// With no search attributes given, findUser matches the value against uid or mail.
			LdapClientProfile profile = findUser(userid, namespace, searchAttributes);		

			if(profile == null)
				return new LdapAuthenticationResult(translateSearchStatus(profile, userid, false));
			/*
			 * Make sure to treat this method the same way the authenticate() method above on success, 
			 */
			LdapAuthenticationStatus status = translateSearchStatus(profile, userid, false);
			// The account-state gate runs before the bind. Pending, deleted, locked, inactive and
			// expired-password accounts return without a bind and without a counter update, while
			// a valid temporary password passes as SUCCESS.
			if(status != LdapAuthenticationStatus.SUCCESS)
				return new LdapAuthenticationResult(profile, status);
			
			// Bind, status mapping and write-back are shared with the profile overload.
			return authenticate(applicationId, profile, password);
					
		}
		catch(IllegalArgumentException e){
			
			// Argument errors are logged with their message only, without a stack trace.
			log.error(String.format(">>> ERROR while authenticating [%s] due to: %s <<<", userid, e));
			
			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}
		catch(Exception e){
			
			log.error(String.format(">>> Error while authenticating a user [%s] due to:", userid), e);
			
			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}		
	}
	
	@Override
	public LdapAuthenticationResult authenticate(String applicationId, String entryDN, String password) {

		LdapClientProfile profile = null;
		try{
			// An empty DN is rejected here and reported as SYSTEMERROR by the catch below.
			if(entryDN == null || entryDN.isEmpty())
				throw new IllegalArgumentException("[entryDN] parameter must not be null.");
			
			// Reads the entry directly by DN instead of searching with a filter.
			profile = getEntryInternal(entryDN);
			
			if(profile == null)
				return new LdapAuthenticationResult(translateSearchStatus(profile, entryDN, false));
			
			// As in the userid overload, the entry's account state is checked before the bind.
			LdapAuthenticationStatus status = translateSearchStatus(profile, entryDN, false);
			if(status != LdapAuthenticationStatus.SUCCESS)
				return new LdapAuthenticationResult(profile, status);

			// The same gate applies as in the userid overload, so only an account whose state maps
			// to SUCCESS reaches the bind.
			return authenticate(applicationId, profile, password);
			
		}
		catch(IllegalArgumentException e){
			
			log.error(String.format(">>> ERROR while authenticating [%s] due to: %s <<<", entryDN, e));
			
			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}
		catch(Exception e){
			
			log.error(String.format(">>> Error while authenticating a user [%s] due to:", entryDN), e);
			
			// Unlike the other overloads, the error result also carries the profile when it was
			// read before the failure.
			return new LdapAuthenticationResult(profile, LdapAuthenticationStatus.SYSTEMERROR, e);
		}			
	}

	@Override
	public LdapAuthenticationResult update(String entryDN, LdapClientProfile modificationSet) {
		
		try{
			if(entryDN == null || entryDN.isEmpty())
				throw new IllegalArgumentException("[entryDN] parameter must not be null.");

			if(modificationSet == null)
				throw new IllegalArgumentException("Nothing to update: [modificationSet] parameter is null.");

			// With deleteNullValues false, fields left null in modificationSet do not remove
			// attributes from the entry; the empty attribute array places no restriction on which
			// mapped attributes are examined.
			persister.modify(modificationSet, factory.getAdminInterface(), entryDN, false, new String[0]);

			// SUCCESS means only that modify did not throw; the returned LDAPResult is not
			// inspected.
			return new LdapAuthenticationResult(LdapAuthenticationStatus.SUCCESS);
		}
		catch(Exception e){

			log.error(String.format(">>> Error while updating an entry with the DN [%s] due to:", entryDN), e);

			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}
	}

	@Override
	public LdapAuthenticationResult updateLastSuccessfulLogin(String applicationId, String entryDN) {
		
		try{
			if (applicationId == null || applicationId.isEmpty())
				throw new IllegalArgumentException("[applicationId] parameter is not assigned. Cannot proceed with the update.");

			if (entryDN == null || entryDN.isEmpty())
				throw new IllegalArgumentException("[entryDN] parameter must not be null.");

			// Reads the entry again by DN and applies the same write-back as a successful bind.
			updateUserProfileOnLoginSuccess(applicationId, getEntryInternal(entryDN));

			return new LdapAuthenticationResult(LdapAuthenticationStatus.SUCCESS);
		}
		catch(Exception e){

			log.error(String.format(">>> Error while updating an entry with the DN [%s] by the application [%s] due to:", entryDN, applicationId), e);

			return new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
		}
	}
	
	@Override
	public LdapAuthenticationResult getEntry(String entryDN) {
		
		LdapClientProfile profile = null;
		
		try{
			if(entryDN == null || entryDN.isEmpty())
				throw new IllegalArgumentException("[entryDN] parameter must not be null.");
			
			profile = getEntryInternal(entryDN);
			// A DN with no entry is reported as NOTFOUND rather than as an error.
			return new LdapAuthenticationResult(profile, profile == null ? LdapAuthenticationStatus.NOTFOUND : LdapAuthenticationStatus.SUCCESS);
		}
		catch(Exception e){			
		
			log.error(String.format(">>> Error while searching for DN [%s] due to:", entryDN), e);
			
			return new LdapAuthenticationResult(profile, LdapAuthenticationStatus.SYSTEMERROR, e);
		}		
	}
	
	// A DN with no entry gives null.
	private LdapClientProfile getEntryInternal(String entryDN)throws LDAPException{
		
		SearchResultEntry entry = factory.getAdminInterface().getEntry(entryDN);
		if(entry == null)
			return null;
		// Decodes with a freshly looked-up persister instance rather than the field.
		return LDAPPersister.getInstance(LdapClientProfile.class).decode(entry);
	}
	
	private LdapClientProfile findUser(String attributeValue, String startDN, String...searchAttributes) throws LDAPException{

		LdapClientProfile profile = null;

		// A null or empty array falls back to the uid and mail defaults.
		String[] searchAttrs = searchAttributes != null && searchAttributes.length > 0? searchAttributes : defaultSearchAttributes;

		// One equality filter per attribute, ORed together; for the value jdoe with the defaults,
		// the filter matches uid=jdoe or mail=jdoe.
		List<Filter> list = new ArrayList<>();
		for(String attr: searchAttrs)
			list.add(Filter.createEqualityFilter(attr, attributeValue));

		Filter orFilter = Filter.createORFilter(list);

		log.info(String.format("Searching for user id [%s] using filter: [%s]", attributeValue, orFilter));

		SearchRequest searchRequest = new SearchRequest(startDN,
															SearchScope.SUB,
															orFilter,
															new String[]{"*", "nsRoleDN"});

		// With a size limit of 1, a value matching two entries makes the pool's search throw
		// LDAPSearchException with SIZE_LIMIT_EXCEEDED. It is not caught here, so callers end with
		// SYSTEMERROR.
		searchRequest.setSizeLimit(1);
		
		SearchResult result = factory.getAdminInterface().search(searchRequest);

		// Only the first returned entry is decoded; no match leaves profile null.
		if(result != null && result.getEntryCount() > 0){

			// take the first entry; the search is limited to one entry
			profile = LDAPPersister.getInstance(LdapClientProfile.class).decode(result.getSearchEntries().get(0));
		}

		return profile;
	}
	
	/**
	 * Update password failure count and lockout the user if necessary.
	 *
	 * @return true if the userProfile is locked, false otherwise
	 * @throws LDAPException
	 * @throws LDAPPersistException
	 */
	private boolean updateUserProfileOnLoginFailure(String applicationId, LdapClientProfile profile) throws LDAPException{
		// the LDAPResult of the modification is ignored
		
		profile.setTelusstatusappid(String.valueOf(applicationId));

        // One timestamp is the reference for the counter-window check below.
        Date now = new Date();
        boolean locked = false;

		// Starts empty, so only the fields set below reach the directory, given that null fields
		// are not deleted by the modify call.
		LdapClientProfile modificationSet = new LdapClientProfile();

		int failureInterval = profile.getValmetroPwdFailureInterval(); //interpreted as expiry date for the counter if > 0
        int lockoutDuration = profile.getPasswordLockoutDuration(); //interpreted as indef == 0, or expiry date for the lockout duration if > 0;
        int maxPwdFailures = profile.getMaxPwdFailure(); //interpreted as a lockout counter.
		int count = profile.getUnsuccessLoginAttempts();
		Date resetCounterTime = profile.getTelusresetcountexpirydate();

		// The counter continues when there is no failure window (interval 0 or less) or the
		// window's reset time is still ahead. Otherwise, including a null reset time with a
		// positive interval, it restarts. Example: interval 30 and count 2 give 3 while the reset
		// time is ahead, and 1 with a new expiry once it has passed.
		if(failureInterval <= 0 || (resetCounterTime != null && now.before(resetCounterTime))) {
			count++;
		}
		else {

			count = 1;// reset the counter and count the current login attempt

			// The next expiry is computed by the profile and written both to the in-memory profile
			// and to the modification set.
			Date nextExpiry = profile.getNextTelusresetcountexpirydate();
			profile.setTelusresetcountexpirydate(nextExpiry);
			modificationSet.setTelusresetcountexpirydate(nextExpiry);
		}
				
		/*
		 * If exceeding the authentication attempts, lock the user profile for the predefined amount of time
		 * as specified in the corresponding profile's field.
		 */
		if(count >= maxPwdFailures){
			
			count = 0;			

			log.debug(String.format("User [%s] exceeded max number of failures [%d]. Locking...", profile.getDn(), 
					profile.getMaxPwdFailure()));

            Date nextLockExpiryDate = null;
			// With a lockout duration of 0 or less, lockUntil receives null.
			if(lockoutDuration > 0)
				nextLockExpiryDate = profile.getNextLockExpiryDate();
			else
				log.warn(String.format("User [%s]. valmetroPwdLockoutDuration=[%d].  According to rules, the valmetroAccountLockExpiryDate will not be set", 
						profile.getDn(), lockoutDuration));

			// Both objects are locked, so the written entry and the returned profile agree.
			modificationSet.lockUntil(nextLockExpiryDate);
			profile.lockUntil(nextLockExpiryDate);

			locked = true;
		}
		
		// The count is written whether or not the account was locked.
		modificationSet.setUnsuccessLoginAttempts(count);
		modificationSet.setValmetroLastModifyBy(LAST_MODIFIED_BY);
		modificationSet.setTelusstatusappid(profile.getTelusstatusappid());
			
		profile.setUnsuccessLoginAttempts(count);

		if(log.isDebugEnabled())
			log.debug(String.format("Updating password count to [%d] for [dn=%s]...", count, profile.getDn()));
				
		// A single modify writes the counter, the lock and the window fields together; a failure
		// propagates to authenticate and ends as SYSTEMERROR.
		persister.modify(modificationSet, factory.getAdminInterface(), profile.getDn(), false, new String[0]);

        return locked;
	}
	
	/**
	 * The returned LDAPResult is discarded by both callers; only a thrown exception signals
	 * failure.
	 */
	private LDAPResult updateUserProfileOnLoginSuccess(String applicationId, LdapClientProfile profile) throws LDAPException{
		
		// The old last-login date must be copied before it is overwritten with the current time.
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
		
		return persister.modify(modificationSet, factory.getAdminInterface(), profile.getDn(), false, new String[0]);
	}

    /**
     * Translates the account state of the found profile into an authentication status.
     */
	private LdapAuthenticationStatus translateSearchStatus(LdapClientProfile profile, String userid, boolean isPendingAllowed){
		
		// The checks run in a fixed order and the first one that matches decides the status; an
		// account passing them all is SUCCESS.
		LdapAuthenticationStatus status = LdapAuthenticationStatus.SUCCESS;
		
		if(profile == null){
			status = LdapAuthenticationStatus.NOTFOUND;

			if(log.isDebugEnabled())
				log.debug(String.format("Entry for [%s] not found.", userid));

			return status;
		}

		boolean inPendingStatusAndAllowed = false;

		// When a pending status is allowed, the account is still checked for deleted and locked
		// states, but it skips the active check further down.
		if(profile.isPending() || profile.isPendingExpired()) {
			// next consider whether any of these pending statuses are allowed. if not,
			// then the account is treated as not found.
			if (!isPendingAllowed) {
				status = LdapAuthenticationStatus.NOTFOUND;
				if (log.isDebugEnabled())
					log.debug(String.format("Entry for [%s] in [%s] status based on account rules. Cannot log in.",
							userid, profile.getAccountstate()));

				return status;
			} else {
				inPendingStatusAndAllowed = true;
			}
		}

		/*
		 * Check whether this accountState is the deleted state.
		 */
		if(profile.isDeleted()){
			
			status = LdapAuthenticationStatus.NOTFOUND;
			if(log.isDebugEnabled())
				log.debug(String.format("Entry for [%s] in [%s] status based on account rules. Cannot log in.", userid,
						profile.getAccountstate()));
			
			return status;
		}				

		/*
		 * Check whether this account is locked.
		 */
		if(profile.isLocked()){
			
			status = LdapAuthenticationStatus.LOCKED;
			if(log.isDebugEnabled())
				log.debug(String.format("Entry with [dn=%s] is locked based on account rules. The status is [%s]", profile.getDn(), profile.getAccountstate()));
		
			return status;			
		}

		// Without the pending exemption, a pending account would always fail here as INACTIVE.
		if(!inPendingStatusAndAllowed && !profile.isActive()){
			
			status = LdapAuthenticationStatus.INACTIVE;
			
			if(log.isDebugEnabled())
				log.debug(String.format("Entry with [dn=%s] is inactive based on account rules. The status is [%s]", profile.getDn(), profile.getAccountstate()));
			
			return status;			
		}
			
		/*
		 * Check whether a password is permanent or temporary.
		 */
		if(profile.isTemporaryPassword()){
			// A temporary password that has not expired returns SUCCESS without the
			// permanent-password expiry check below.
			if(profile.isTemporaryPasswordExpired()){
				status = LdapAuthenticationStatus.TEMPPASSWORDEXPIRED;
				if(log.isDebugEnabled()){
					log.debug(String.format("Temporary Password for [dn=%s] has expired on [%s]", profile.getDn(), profile.getTemporaryPasswordExpiryDate()));
				}
			}
			
			return status;
		}
			
		/*
		 * Check whether the permanent password is expired or not.
		 */
		if(profile.isPasswordExpired()){
			// Reached only for accounts holding a permanent password.
			status = LdapAuthenticationStatus.PASSWORDEXPIRED;
			
			if(log.isDebugEnabled())
				log.debug(String.format("Password for [dn=%s] has expired", profile.getDn()));
			
			return status;
		}
		
		return status;
	}
	
	/**
	 * Default search attributes, if none passed to the search() method.
	 */
	private static final String[] defaultSearchAttributes = new String[]{"uid", "mail"};
	
	/**
	 * Decodes each entry in order with the shared persister; an empty input gives an empty list,
	 * and one undecodable entry fails the whole call.
	 */
	private List<LdapClientProfile> decode(List<SearchResultEntry> searchEntries) throws LDAPPersistException{
		
		List<LdapClientProfile> list = new ArrayList<>();
		for(SearchResultEntry entry : searchEntries){
			
			list.add(persister.decode(entry));
		}
		
		return list;
	}
	
	/**
	 * For now this implementation is not used.
	 */
	static class SearchListener implements ObjectSearchListener<LdapClientProfile>{
		
		/**
		 * Stays null until the first object is returned.
		 */
		private List<LdapClientProfile> list;

		@Override
		public void objectReturned(LdapClientProfile profile) {
			
			if(list == null)
				list = new ArrayList<>();
			
			list.add(profile);
		}
		
		public void searchReferenceReturned(SearchResultReference reference){}
		
		public void unparsableEntryReturned(SearchResultEntry entry, LDAPPersistException ex){}
	}
	
	@Override
	public void update(String entryDN, LdapAttribute... attributes) {
		// Each attribute becomes one REPLACE, which sets the attribute to exactly the given value
		// and adds it if the entry lacks it.
		List<Modification> list = new ArrayList<Modification>();

		for(int i=0; i< attributes.length; i++) {
			Modification m = new Modification(
					ModificationType.REPLACE,attributes[i].getName(),attributes[i].getValue());
          list.add(m);
		}

		ModifyRequest mod = new ModifyRequest(entryDN, list);

		LDAPResult r;
		try {
			r = factory.getAdminInterface().modify(mod);

			// Turns a non-success result returned by the pool into an exception, so every failure
			// leaves through the same catch.
			if(r.getResultCode() != ResultCode.SUCCESS){

				throw new LDAPException(r);
			}
		} catch (LDAPException e) {			
			// Wrapped as the unchecked adapter exception, so callers get an exception rather than
			// a status result.
			throw new LdapAdapterException("Update failed due to:", e);
		}
	}
}
