/*
 * Wraps another LdapAdapter and repeats its search, authenticate, update,
 * updateLastSuccessfulLogin and getEntry calls after connection-type LDAP failures. Each of these
 * methods wraps its delegate call in an anonymous Operation and hands it to a fresh Repeater. The
 * Repeater's execute turns thrown exceptions into SYSTEMERROR results and calls itself again while
 * attempts remain. The other overloads throw UnsupportedOperationException.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.valmetro.client.identity.ldap.LdapAdapter;
import com.valmetro.client.identity.ldap.LdapAttribute;
import com.valmetro.client.identity.ldap.LdapAuthenticationResult;
import com.valmetro.client.identity.ldap.LdapAuthenticationStatus;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * When the number of retries is greater than zero,
 * the LdapAdapter wrapper will repeat the operation right away
 * if it failed due to a connection problem.
 * If the error is not connection related it will return immediately.
 * Every call starts with the full number of attempts.
 *
 * Usage:
 *     int retryCountOnConnectionError = 3;
 *     LdapAdapter retryingLdap =
 *             new RetryingLdapAdapterImpl(adapter, retryCountOnConnectionError);
 */

@Deprecated
public class RetryingLdapAdapterImpl implements LdapAdapter {
    static final Log log = LogFactory.getLog(RetryingLdapAdapterImpl.class);
    /**
     * Only these four result codes lead to another attempt; contains compares them with equals.
     */
    private static final List<ResultCode> retryCodes = 
            Arrays.asList(
                ResultCode.CONNECT_ERROR,
                ResultCode.SERVER_DOWN,
                ResultCode.TIMEOUT,
                ResultCode.UNAVAILABLE
                );
    private final LdapAdapter adapter;
    /**
     * Total tries per call, the first included: a retry count of 0 or less gives 1, and 3 gives 4.
     */
    final int attemptsCount;

    /**
     * With no retries each call runs once, and the wrapper only turns thrown exceptions into
     * SYSTEMERROR results.
     */
    public RetryingLdapAdapterImpl(LdapAdapter adapter) {
        this(adapter, 0);
    }

    public RetryingLdapAdapterImpl(LdapAdapter adapter, int retryCountOnConnectionError) {
        this.adapter = adapter;
        if (retryCountOnConnectionError <= 0)
            attemptsCount = 1;
        else
            attemptsCount = retryCountOnConnectionError + 1;
    }

    @Override
    public LdapAuthenticationResult search(
            final String userid, final String namespace, final String... searchAttributes) {
        // The parameters are final so the anonymous Operation can capture them, and a new Repeater
        // per call gives each call its own attempt counter.
        return new Repeater("search",        
                new Operation<LdapAuthenticationResult>() {
                    @Override
                    public LdapAuthenticationResult call() throws LDAPException
                    {
                        return adapter.search(userid, namespace, searchAttributes);
                    }}).execute();
    }

    /**
     * These overloads are neither delegated nor retried; they throw on every call.
     */
    @Override
    public LdapAuthenticationResult search(String attributeValue, String namespace, boolean pendingStatusAllowed,
            String... searchAttributes) {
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

    @Override
    public LdapAuthenticationResult authenticate(
            final String applicationId, final LdapClientProfile profile,
                final String password) {
        return new Repeater("authenticate",
            new Operation<LdapAuthenticationResult>() {
                @Override
                public LdapAuthenticationResult call() throws LDAPException
                {
                    return adapter.authenticate(applicationId, profile, password);
                }}).execute();
    }

    @Override
    public LdapAuthenticationResult authenticate(
            final String applicationId, final String userid, final String password, final String namespace,
            final String... searchAttributes) {
        return new Repeater("authenticate",
                new Operation<LdapAuthenticationResult>() {
                    @Override
                    public LdapAuthenticationResult call() throws LDAPException
                    {
                        return adapter.authenticate(applicationId, userid, password, namespace, searchAttributes);
                    }}).execute();
    }

    @Override
    public LdapAuthenticationResult authenticate(
            final String applicationId, final String entryDN, final String password) {
        return new Repeater("authenticate",
            new Operation<LdapAuthenticationResult>() {
                @Override
                public LdapAuthenticationResult call() throws LDAPException
                {
                    return adapter.authenticate(applicationId, entryDN, password);
                }}).execute();
    }

    @Override
    public LdapAuthenticationResult update(
            final String entryDN, final LdapClientProfile modificationSet) {
        return new Repeater("update", 
            new Operation<LdapAuthenticationResult>() {
                @Override
                public LdapAuthenticationResult call() throws LDAPException
                {
                    return adapter.update(entryDN, modificationSet);
                }}).execute();
    }

    @Override
    public LdapAuthenticationResult updateLastSuccessfulLogin(
            final String applicationId, final String entryDN) {
        return new Repeater("updateLastSuccessfulLogin", 
            new Operation<LdapAuthenticationResult>() {
                @Override
                public LdapAuthenticationResult call() throws LDAPException
                {
                    return adapter.updateLastSuccessfulLogin(applicationId, entryDN);
                }}).execute();
    }

    @Override
    public LdapAuthenticationResult getEntry(final String entryDN) {
        return new Repeater("getEntry",
                new Operation<LdapAuthenticationResult>() {
                    @Override
                    public LdapAuthenticationResult call() throws LDAPException
                    {
                        return adapter.getEntry(entryDN);
                    }}).execute();
    }

    /**
     * Inner, non-static class, so it reads attemptsCount from the enclosing wrapper. Each instance
     * belongs to a single call and counts down that call's remaining attempts.
     */
    class Repeater {
        private final String operationName;
        private final Operation<LdapAuthenticationResult> operation;
        private int attempts;

        Repeater(final String operationName, final Operation<LdapAuthenticationResult> operation) {
            this.operationName = operationName;
            this.operation = operation;
            this.attempts = attemptsCount;
        }

        /**
         * Recursive: each retry adds one stack frame, so the depth is at most attemptsCount. The
         * logged attempt number is attemptsCount - attempts + 1, so with 3 attempts it reads 1, 2,
         * 3.
         */
        LdapAuthenticationResult execute() {
            LdapAuthenticationResult result = null;
            if (log.isDebugEnabled())
                log.debug("Operation [" + operationName + "] attempt # " + 
                    (attemptsCount - attempts + 1));
            try {
                // Any exception from the delegate, unchecked ones included, becomes a SYSTEMERROR
                // result carrying it, so the retry checks below see thrown and returned failures
                // alike.
                result = operation.call();
            }
            catch(Exception e) {
                result = new LdapAuthenticationResult(LdapAuthenticationStatus.SYSTEMERROR, e);
            }
            
            if (log.isDebugEnabled()) log.debug("=== Operation [" + operationName + "] result: " + result);
            
            // The decrement comes first, so the last attempt's result is returned whatever it
            // holds. With attemptsCount 2 and SERVER_DOWN each time, attempts goes 2→1 and the
            // call is retried, then 1→0 and the second result is returned.
            if (--attempts <= 0) return result;
            // A result carrying no exception counts as final, even a non-success status from the
            // delegate.
            if (result.getException() == null)
                return result;
            // Exceptions that are not LDAPException, such as runtime errors wrapped above, are
            // never retried.
            if (!(result.getException() instanceof LDAPException))
                return result;
            LDAPException ex = (LDAPException)result.getException();
            if (ex.getResultCode() == null)
                return result;
            // Retries run at once with no delay, and only for codes in retryCodes;
            // INVALID_CREDENTIALS, for instance, returns after the first attempt.
            if (!retryCodes.contains(ex.getResultCode()))
                return result;
            return execute();
        }
    }
    @Override
    public void update(String entryDN, LdapAttribute... attributes) {
        // Not delegated either; it throws on every call.
        throw new UnsupportedOperationException();
    }
}
