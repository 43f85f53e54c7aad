/*
 * Builds one shared UnboundID LDAPConnectionPool on first use from the settings held here, and
 * closes it on request. Callers pass hosts, ports and optional bind credentials to a constructor,
 * adjust timeouts, sizes, SSL and health-check settings through setters, then call getPool.
 * Settings changed after the first successful getPool do not reach the pool already built. getPool
 * builds the connection options, a single or failover server set, the pool and its health check,
 * and applies the free-form option strings through the reflective configure method. Text captured
 * while building is kept for toString, which getPool and close log.
 */
package com.valmetro.client.identity.ldap.unboundid;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.GetEntryLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ServerSet;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.SingleServerSet;
import com.unboundid.util.ssl.SSLUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.SocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LdapConnectionPoolWrapper {
    private static final Log log = LogFactory.getLog(LdapConnectionPoolWrapper.class);

    /**
     * host and port are parallel arrays: port[i] belongs to host[i], and the constructor rejects
     * arrays of different length.
     */
    private final String[] host;
    private final int[] port;
    private final String bindDN;
    private final String password;
    /**
     * True exactly when bindDN is non-null; the constructor then also guarantees a non-null
     * password.
     */
    private final boolean authenticated;
    /**
     * lock serialises building the pool, and pool is volatile so a thread reading it outside the
     * lock sees it only after it is fully configured.
     */
    private final Object lock = new Object();
    private volatile LDAPConnectionPool pool = null;
    /**
     * Both info strings stay null until getPool has built the pool; they exist only for toString.
     */
    private String connectionOptionsInfo;
    private String poolOptionsInfo;
    private String healthCheckInfo = "Health Check not set";

    // in milliseconds
    private int operationTimeout = 20000;
    private int responseTimeout = 20000;
    /**
     * minConnections is passed to the pool constructor as the number of connections opened up
     * front, and maxConnections as the cap.
     */
    private int minConnections = 10;
    private int maxConnections = 50;

    private boolean useSSL = true;

    /**
     * Space-separated name=value pairs, each name being an LDAPConnectionOptions setter; configure
     * applies them after the fixed options in getPool, so an entry here can override those.
     */
    private String connectionOptions =
       "setUsePooledSchema=true" +
       " setPooledSchemaTimeoutMillis=60000" +
       " setUseSynchronousMode=true";

    /**
     * Same format, applied to the LDAPConnectionPool after it is created; 1800000 ms is 30 minutes
     * and 3000 ms is 3 seconds.
     */
    private String poolOptions =
       "setMaxConnectionAgeMillis=1800000" +
       " setMaxDefunctReplacementConnectionAgeMillis=1800000" +
       " setMaxWaitTimeMillis=3000" +
       " setRetryFailedOperationsDueToInvalidConnections=true";

    private boolean useHealthCheck = true;
    private String healthCheckEntryDN = null;
    /**
     * Milliseconds: a health check may take up to 2000 ms and runs in the background every 60000
     * ms, one minute.
     */
    private long healthCheckMaxResponseTime = 2000;
    private long healthCheckInterval = 60000;

    public void setUseHealthCheck(boolean useHealthCheck) {
        this.useHealthCheck = useHealthCheck;
    }

    public void setHealthCheckEntryDN(String healthCheckEntryDN) {
        this.healthCheckEntryDN = healthCheckEntryDN;
    }

    public void setHealthCheckMaxResponseTime(long healthCheckMaxResponseTime) {
        this.healthCheckMaxResponseTime = healthCheckMaxResponseTime;
    }

    public void setHealthCheckInterval(long healthCheckInterval) {
        this.healthCheckInterval = healthCheckInterval;
    }

    public void setConnectionOptions(String connectionOptions) {
        this.connectionOptions = connectionOptions;
    }

    public void setPoolOptions(String poolOptions) {
        this.poolOptions = poolOptions;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Returns timeout used until an LDAP connection is established in millis.
     */
    public int getOperationTimeout() {
        return operationTimeout;
    }

    public void setOperationTimeout(int operationTimeout) {
        this.operationTimeout = operationTimeout;
    }

    /**
     * Returns timeout used by the method for any operations that interact with the response
     * from the directory server in millis.
     */
    public int getResponseTimeout() {
        return responseTimeout;
    }

    public void setResponseTimeout(int responseTimeout) {
        this.responseTimeout = responseTimeout;
    }

    /**
     * Returns number of LDAP connections to be created when the pool is created
     */
    public int getMinConnections() {
        return minConnections;
    }
    public void setMinConnections(int minConnections) {
        this.minConnections = minConnections;
    }

    /**
     * Returns higher limit for the number of connections.
     */
    public int getMaxConnections() {
        return maxConnections;
    }
    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * Constructs LdapConnectionPoolWrapper instance for unauthenticated connections.
     * @param host LDAP sever(s) DNS or IP.
     * @param port LDAP port.
     */
    public LdapConnectionPoolWrapper(String host, int port) {
        this(host, port, null, null);
    }

    public LdapConnectionPoolWrapper(String[] host, int[] port) {
        this(host, port, null, null);
    }

    /**
     * Constructs LdapConnectionPoolWrapper instance for authenticated connections.
     * @param host LDAP sever(s) DNS or IP.
     * @param port LDAP port.
     * @param bindDN used if the connection is authenticated.
     * @param password used if the connection is authenticated.
     */
    public LdapConnectionPoolWrapper(String host, int port, String bindDN, String password) {
        this(new String[]{host}, new int[]{port}, bindDN, password);
    }

    /**
     * Rejects mismatched array lengths and half-given credentials with a RuntimeException;
     * otherwise it only stores values, and no connection is opened until getPool.
     */
    public LdapConnectionPoolWrapper(
            String[] host, int[] port, String bindDN, String password) {
        if (host.length != port.length) {
            throw new RuntimeException(
                "Number of LDAP hosts does not match number of ports. Check configuration.");
        }
        this.host = host;
        this.port = port;
        this.bindDN = bindDN;
        this.password = password;
        // Credentials must be both null or both non-null; a bindDN with a null password, or the
        // reverse, throws.
        if (bindDN == null && password != null || bindDN != null && password == null ) {
            throw new RuntimeException("User credentials are invalid");
        }
        authenticated = (bindDN != null);
    }

    /**
     * Double-checked locking: returns the same pool on every call once built. If building throws
     * an LDAPException or a RuntimeException, the field stays null and the next call tries again
     * from scratch.
     */
    public LDAPConnectionPool getPool() throws LDAPException {
        // Reading the volatile field once into a local keeps the common path to a single read with
        // no locking.
        LDAPConnectionPool p = pool;
        if (p == null) {
            synchronized (lock) {
                // Re-read under the lock because another thread may have built the pool while this
                // one waited.
                p = pool;
                if (p == null) {
                    SocketFactory f = null;
                    // f stays null when useSSL is false, and that null is handed to the server
                    // set.
                    if (useSSL) {
                        try {
                            SSLUtil u = new SSLUtil();
                            f = u.createSSLSocketFactory();
                        }
                        catch(GeneralSecurityException e) {
                            throw new RuntimeException("cannot create the SSL socket factory due to: " +
                                    e.getMessage(), e);
                        }
                    }
                    LDAPConnectionOptions connectionOptions = new LDAPConnectionOptions();
                    ServerSet serverSet = null;
                    // The fixed options are set before configure runs, so the connectionOptions
                    // string can override them; operationTimeout becomes the connect timeout.
                    connectionOptions.setAbandonOnTimeout(true);
                    connectionOptions.setUseKeepAlive(true);
                    connectionOptions.setConnectTimeoutMillis(operationTimeout);
                    connectionOptions.setResponseTimeoutMillis(responseTimeout);
                    configure(connectionOptions, this.connectionOptions);
                    // Captured after configure so the logged text shows any overrides.
                    connectionOptionsInfo = connectionOptions.toString();
                    // One host gives a SingleServerSet; two or more give a FailoverServerSet over
                    // the same parallel arrays.
                    if (host.length == 1)
                        serverSet = new SingleServerSet(host[0], port[0], f, connectionOptions);
                    else
                        serverSet = new FailoverServerSet(host, port, f, connectionOptions);

                    // When authenticated, every pooled connection binds with bindDN and password;
                    // otherwise a null bind request leaves the connections unbound.
                    if (authenticated)
                        p = new LDAPConnectionPool(serverSet, new SimpleBindRequest(bindDN, password), minConnections, maxConnections);
                    else
                        p = new LDAPConnectionPool(serverSet, (BindRequest)null, minConnections, maxConnections);

                    // set pool options
                    configure(p, poolOptions);

                    // set health check options
                    if (useHealthCheck) {
                        // The flags run the check when a connection is created, during background
                        // checks and after an exception, but not on checkout or release.
                        p.setHealthCheck(new GetEntryLDAPConnectionPoolHealthCheck(
                                healthCheckEntryDN, healthCheckMaxResponseTime,
                                true, false, false, true, true));
                        p.setHealthCheckIntervalMillis(healthCheckInterval);
                        healthCheckInfo = p.getHealthCheck().toString() + " healthCheckIntervalMillis=" +
                            p.getHealthCheckIntervalMillis();
                    }

                    // The pool is published only after its options and health check are set, so
                    // threads taking the unlocked path never see it half configured.
                    pool = p;

                    poolOptionsInfo = toString(p);
                    log.info("Connection Pool initialized. " + this);
                }
            }
        }
        return p;
    }

    /**
     * Acts only when a pool has been built and is still open, so a second call neither closes nor
     * logs again.
     */
    public void close() {
        if ((pool != null) && !pool.isClosed()) {
            pool.close();
            log.info("Connection Pool closed. " + this);
        }
    }

    @Override
    public String toString() {
        // The password is never included, and bindDN only for authenticated wrappers; before
        // getPool the info parts print as "null".
        if (authenticated) {
            return String.format(
                "<<[%s] [%s bindDN: %s] [%s]>>", poolOptionsInfo, connectionOptionsInfo, bindDN, healthCheckInfo);
        }
        else {
            return String.format(
                "<<[%s] [%s] [%s]>>", poolOptionsInfo, connectionOptionsInfo, healthCheckInfo);
        }
    }

    /**
     * Sets properties from user's configuration
     * All properties must have setters.
     * @param p object to set properties on
     * @param options string with properties setters and values
     */
    private void configure(Object p, String options) {
        // A null or empty option string leaves the object unchanged.
        if (options == null || options.isEmpty()) return;

        // Collects public one-argument instance methods named set*, inherited ones included, keyed
        // by name; for an overloaded name only the last one met in getMethods order is kept.
        Method[] allMethods = p.getClass().getMethods();
        Map<String, Method> setters = new HashMap<>();

        for (Method m : allMethods) {
            if (!Modifier.isStatic(m.getModifiers()) &&
                    m.getName().startsWith("set") &&
                    m.getParameterTypes().length == 1) {
                setters.put(m.getName(), m);
            }
        }

        // tokenize options
        // options format is:
        //    setters=value
        //  options separated by non word chars other than =
        // regex will be [\\W&&[^=]]

        String[] props = options.split("[\\W&&[^=]]");
        // Tokens are split on every character that is not a letter, digit, underscore or "=". For
        // example "setMaxWaitTimeMillis=3000 setX=true" yields two pairs. A value such as "-1"
        // breaks apart: "setX=-1" becomes "setX=" and "1", both logged as invalid.
        for (String prop : props) {
            // Consecutive or leading separators produce empty tokens, which are skipped.
            if (prop.isEmpty()) continue;
            String[] pair = prop.split("=");
            // A token with no "=" or with more than one, such as "a=b=c", is logged and skipped.
            if (pair.length != 2) {
                log.warn("Invalid setting: " + Arrays.asList(pair));
                continue;
            }
            String methodName = pair[0];
            String value = pair[1];
            Method m = setters.get(methodName);
            // Names with no matching setter are skipped without any log entry.
            if (m == null) {
                continue;
            }

            try {
                Class<?> type = m.getParameterTypes()[0];
                // The value is converted by the setter's parameter type; Boolean.parseBoolean
                // turns anything other than "true" (any case) into false without an error.
                if (type == boolean.class || type == Boolean.class) {
                    m.invoke(p, Boolean.parseBoolean(value));
                }
                else if (type == int.class || type == Integer.class) {
                    // A non-numeric value throws NumberFormatException here, which the catch below
                    // logs.
                    m.invoke(p, Integer.parseInt(value));
                }
                else if (type == long.class || type == Long.class) {
                    m.invoke(p, Long.parseLong(value));
                }
                else if (type == String.class) {
                    m.invoke(p, value);
                }
                else {
                    // Setters taking any other type, such as enums, cannot be set from the string.
                    log.warn("No match for [" + methodName + "] and [" + value + "]");
                }
            }
            catch(Exception e) {
                // Parse and invocation failures skip only this setting; the remaining tokens are
                // still applied.
                log.warn("Ingoring " + methodName + "] setting due to: " + e.getClass().getName() + " Value: [" + value + "]");
            }
        }
    }

    /**
     * The figures are read back from the built pool, so they show the result of configure rather
     * than the requested strings.
     */
    private String toString(LDAPConnectionPool p) {
        return String.format(
            "%s Pool options:("+
            "maxConnectionAgeMillis=%s, " +
            "maxDefunctReplacementConnectionAgeMillis=%s," +
            "maxWaitTimeMillis=%s, " +
            "maxConnections=%s" +
            ")",
            p,
            p.getMaxConnectionAgeMillis(),
            p.getMaxDefunctReplacementConnectionAgeMillis(),
            p.getMaxWaitTimeMillis(),
            p.getMaximumAvailableConnections());

    }
}
