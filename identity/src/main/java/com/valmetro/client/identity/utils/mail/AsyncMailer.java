/*
 * Hands each mail to a fixed pool of daemon threads, and each thread sends it through one shared
 * SyncMailer. send returns as soon as the mail is queued, and delivery errors are only logged.
 * close stops the pool from taking new mails.
 */
package com.valmetro.client.identity.utils.mail;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mailer that sends mail asynchronously.  Uses the SyncMailer to send mail via
 * an internal ThreadPool.
 *
 */

public class AsyncMailer implements Mailer {

    private static final Log log = LogFactory.getLog(AsyncMailer.class);

    /**
     * Used only when the pool size is 0: with 4 processors the pool gets 5 * 4 = 20 threads.
     */
    private final static int THREADS_PER_CPU = 5;

    private final SyncMailer mailer;

    private final ExecutorService executor;

    public AsyncMailer() {
        this(null);
    }

    public AsyncMailer(String host) {
        // A size of 0 selects the per-CPU default below.
        this(host, 0);
    }

    public AsyncMailer(String host, int threadPoolSize) {
        mailer = new SyncMailer(host);
        ThreadFactory threadFactory = new ThreadFactory() {
            // Numbers the threads Mailing-Thread-1, Mailing-Thread-2 and so on, safely across
            // concurrent thread creation.
            final AtomicInteger count = new AtomicInteger();
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "Mailing-Thread-"+count.incrementAndGet());
                t.setDaemon(true); // Don't wait for any outstanding threads during shutdown of application
                return t;
            }
        };

        // Only exactly 0 picks the default; a negative size reaches newFixedThreadPool, which
        // throws IllegalArgumentException.
        if (threadPoolSize==0) {
            threadPoolSize = THREADS_PER_CPU * Runtime.getRuntime().availableProcessors();
        }

        executor = Executors.newFixedThreadPool(threadPoolSize, threadFactory);
        log.info("Default Mailer thread pool size: " + threadPoolSize);
    }


    /**
     * Sets (or resets) the SMTP host.
     * @param host The name of the SMTP host.
     */
    public void setHost(String host) {
        // The one SyncMailer is shared by every pool thread, so this affects all later sends.
        mailer.setHost(host);
    }

    public void send(final MailTemplate mail) throws Exception {
        // The returned Future is discarded and run catches every Exception, so callers never learn
        // whether delivery failed.
        executor.submit(new Runnable() {
            public void run() {
                try {
                    if (log.isDebugEnabled()) log.debug("Sending email to [" + mail.getTo() + "]...");
                    mailer.send(mail);
                } catch (Exception e) {
                    log.error("Error while sending : " + mail, e);
                }
            }
        });
    }

    public void close() {
        try {
            log.info("Shutting down Mailer executor...");
            // Does not wait: mails already queued still run, and later send calls are rejected
            // with RejectedExecutionException.
            executor.shutdown();
            log.info("The Mailer stopped.");
        } catch (Exception e) {
            log.warn("Exception during shutting down of Mailer executor:", e);
        }
    }
}
