/*
 * Serves a template read from a URL, running both the body fetch and the last-modified check
 * through fault-tolerant commands. The constructor opens one connection (direct unless getProxy
 * returns a proxy) and sets its timeouts. That connection is then shared by lastModified,
 * getInputStream and close. A successful fetch is buffered and written to the template command's
 * fallback, which must be a LocalFileFallback. When the server answers with one of the listed HTTP
 * error codes, the cached file from that fallback is served instead. Equality, hashing and
 * toString rest only on the URL string.
 */
package com.valmetro.client.identity.utils.freemarker.extensions;

import com.valmetro.client.identity.utils.addons.FaultTolerantCommand;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ResilientURLTemplateSource {

    protected final static Log log = LogFactory.getLog(ResilientURLTemplateSource.class);

    /**
     * Both defaults are in milliseconds, as URLConnection expects: 2.5 seconds to connect and 10
     * seconds per read.
     */
    protected final static int DEFAULT_CONNECT_TIMEOUT = 2500;
    protected final static int DEFAULT_READ_TIMEOUT = 10000;
    private final URL url;
    private final String urlString;
    private final FaultTolerantCommand<InputStream> getTemplateCommand;
    private final FaultTolerantCommand<Long> checkLastModifiedCommand;

    /**
     * Opened once in the constructor and never reopened, so close leaves this instance without a
     * connection.
     */
    private URLConnection conn;

    private InputStream inputStream;


    ResilientURLTemplateSource(URL url, FaultTolerantCommand<InputStream> getTemplateCmd, FaultTolerantCommand<Long> checkLastModifiedCmd) throws IOException {
        this(url, getTemplateCmd,checkLastModifiedCmd, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    ResilientURLTemplateSource(URL url, FaultTolerantCommand<InputStream> getTemplateCmd, FaultTolerantCommand<Long> checkLastModifiedCmd, int connectTimeout, int readTimeout) throws IOException {

        this.url = url;
        this.urlString = url.toString();
        this.getTemplateCommand = getTemplateCmd;
        this.checkLastModifiedCommand = checkLastModifiedCmd;

        // A null proxy selects the plain openConnection call; otherwise the returned proxy is
        // passed through.
        Proxy proxy = getProxy(url.getHost());

        if (proxy==null) {
            this.conn = url.openConnection();
        } else {
            conn = url.openConnection(proxy);
        }


        // Only negative values fall back to the defaults, so -1 becomes 2500. Zero passes through,
        // and URLConnection treats zero as no timeout.
        conn.setConnectTimeout(connectTimeout<0 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout);
        conn.setReadTimeout(readTimeout<0 ? DEFAULT_READ_TIMEOUT : readTimeout);

    }

    /**
     * Always returns NO_PROXY, so the proxy branch in the constructor runs with a direct
     * connection; a package subclass can override this to route through a proxy.
     */
    Proxy getProxy(String host) {
        return Proxy.NO_PROXY;
    }

    long lastModified() {
        try {
            return checkLastModifiedCommand.execute(new Callable<Long>() {
                public Long call() throws Exception {
                    // Asking for the response code sends the request first, so getLastModified
                    // reads the real response header; it returns 0 when the header is absent.
                    if(conn instanceof HttpURLConnection)
                    {
                        ((HttpURLConnection)conn).getResponseCode();
                    }
                    return conn.getLastModified();
                }
            });
        } catch (Exception e) {
            // Any checked failure from the command, including its own fallback's, reaches callers
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    InputStream getInputStream() throws IOException {
        try {
            return getTemplateCommand.execute(new Callable<InputStream>() {
                public InputStream call() throws Exception {
                    log.debug("Attempt to read from URL: " + url.toString());
                    // Stays 0 for non-HTTP connections such as file URLs, so none of the error
                    // codes match and the body is read directly.
                    int responseCode = 0;
                    if (conn instanceof HttpURLConnection){
                        responseCode = ((HttpURLConnection) conn).getResponseCode();
                    }

                    // Only these seven codes switch to the cache; a 503, for example, serves the
                    // stored file. Other codes fall through, and for a status of 400 or above
                    // HttpURLConnection.getInputStream throws IOException inside the command.
                    if (responseCode==HttpURLConnection.HTTP_BAD_GATEWAY ||
                            responseCode==HttpURLConnection.HTTP_INTERNAL_ERROR ||
                            responseCode==HttpURLConnection.HTTP_NOT_FOUND ||
                            responseCode==HttpURLConnection.HTTP_FORBIDDEN ||
                            responseCode==HttpURLConnection.HTTP_BAD_REQUEST ||
                            responseCode==HttpURLConnection.HTTP_GATEWAY_TIMEOUT ||
                            responseCode==HttpURLConnection.HTTP_UNAVAILABLE
                            ) {
                        log.debug("URL response code error: " +  responseCode  + " in retrieving " + url.toString() + ". reusing cached content");
                        return getFallBackTemplate(responseCode);
                    }


                    // The whole body is buffered so the same bytes can be saved to the local file
                    // and returned; a fallback that is not a LocalFileFallback makes the cast
                    // throw ClassCastException.
                    byte[] template = readTemplate(conn.getInputStream());
                    log.debug("Attempt to store template from URL: " + url.toString());
                    ((LocalFileFallback)getTemplateCommand.getFallback()).writeTemplate(template);
                    return new ByteArrayInputStream(template);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws LocalFileNotFoundException when nothing has been cached yet; otherwise returns
     * whatever the fallback's call produces.
     */
    private InputStream getFallBackTemplate(int responseCode) throws Exception {
        if (!((LocalFileFallback)getTemplateCommand.getFallback()).getTemplateFile().exists()) {
            throw new LocalFileNotFoundException(String.format("URL ResponseCode : [%s] of [%s]. No cached template exists. in [%s]",
                    responseCode, url.toString(), ((LocalFileFallback)getTemplateCommand.getFallback()).getTemplateFile().getAbsolutePath()));
        }
        return ((LocalFileFallback)getTemplateCommand.getFallback()).call();
    }

    /**
     * If no stream is held, the connection's own input stream is closed and its IOException
     * ignored; the finally block clears both fields even if closing fails.
     */
    void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            } else {
                try {
                    conn.getInputStream().close();
                } catch (IOException e) {
                    // ignore
                }
            }
        } finally {
            inputStream = null;
            conn = null;
        }
    }

    /**
     * A null argument fails the instanceof test and gives false; two sources for the same URL are
     * equal even with different commands or timeouts.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ResilientURLTemplateSource)) return false;
        if (o == this) return true;
        return urlString.equals(((ResilientURLTemplateSource) o).urlString);
    }

    @Override
    public int hashCode() {
        return urlString.hashCode();
    }

    @Override
    public String toString() {
        return urlString;
    }


    /**
     * Copies until end of stream in reads of at most 2048 bytes; a 5000-byte body could arrive as
     * 2048, 2048 and 904. The stream is not closed here.
     */
    private byte[] readTemplate(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int read;
        while ((read = is.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, read);
        }
        return baos.toByteArray();
    }
}
